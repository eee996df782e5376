package com.garlalix.defaultapp.dto;

import android.text.TextUtils;

import com.garlalix.defaultapp.ui.BaseActivity;
import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * For each channel, a non-null channel field (em, tw, fb) overrides the generic share field.
 */
public class ShareItem {

    public String shareMesg = null;
    public String shareLink = null;
    public String shareImage = null;
    public String shareSubj = null;
    public String shareDesc = null;
    public String target = null;

    public String emShareMesg = null;
    public String emShareLink = null;
    public String emShareImage = null;
    public String emShareSubj = null;

    public String twShareMesg = null;
    public String twShareLink = null;
    public String twShareImage = null;
    public String twShareSubj = null;

    public String fbShareMesg = null;
    public String fbShareLink = null;
    public String fbShareImage = null;
    public String fbShareSubj = null;

    public String enablePinterest = "false";
    public String enableLinkedIn = "false";

    public String pinterestShareImage = null;

    public String enablePdf = "false";
    @SerializedName("pdfLink")
    public String printLink = "";

    public String disableShareOptions = "";
    public String defaultShareOptions = "";

    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_SOURCE = "utm_source";

    /**
     * Returns the text for a tweet. A long message is cut to leave room for the link, which is appended after " ... ";
     * otherwise the link is appended on a new line.
     *
     * @param characterLength max length of the sharing text
     */
    public String getTwitterText(int characterLength) {
        String twitterShareText = twShareLink != null ? twShareLink : shareLink;
        String url = appendExtraAnalyticsParameters(twitterShareText, "TW");
        String shareText = twShareMesg != null ? twShareMesg : shareMesg;

        // For example, characterLength 140 gives maxLength 110. A 150-character message becomes
        // its first 110 characters, then " ... ", then the url.
        int maxLength = characterLength - 30;

        // characterLength must be at least 30, or the substring end is negative.
        if (shareText != null && shareText.length() > maxLength && !TextUtils.isEmpty(url)) {
            shareText = shareText.substring(0, characterLength - 30) + " ... " + url;
        } else {
            shareText = (shareText != null ? shareText + System.getProperty("line.separator") : "") + url;
        }
        return shareText;
    }

    public String getFBText() {
        String fbShareText = fbShareLink != null ? fbShareLink : shareLink;
        return appendExtraAnalyticsParameters(fbShareText, "FB");
    }

    public String getEmailSubject() {
        return emShareSubj != null ? emShareSubj : shareSubj;
    }

    public String getEmailText() {
        String shareText = emShareMesg != null ? emShareMesg : shareMesg;
        String emailShareLink = emShareLink != null ? emShareLink : shareLink;
        String url = appendExtraAnalyticsParameters(emailShareLink, "Email");
        shareText = (shareText != null ? shareText + "<br><br>" : "") + url + "<br><br>";
        return shareText;
    }

    /**
     * Returns the Pinterest image, falling back to the email share image and then the default share image.
     */
    public String getPinterestData() {
        String data;
        if (pinterestShareImage != null){
            data = pinterestShareImage;
        } else if (emShareImage != null) {
            data = emShareImage;
        } else {
            data = shareImage;
        }
        return data;
    }
    public String getTwitterImage(){
        return twShareImage != null ? twShareImage : shareImage;
    }

    public String getFBImage(){
        return fbShareImage != null ? fbShareImage : shareImage;
    }

    public String getEmailImage() {
        return emShareImage != null ? emShareImage : shareImage;
    }

    public String getPinterestImage(){
        return getPinterestData();
    }

    public String getShareMessage(){
        return shareDesc != null ? shareDesc : shareMesg;
    }

    public String getGooglePlusText() {
        // Uses the email link override, since there is no dedicated Google+ link.
        String shareText = emShareLink != null ? emShareLink : shareLink;
        String url = appendExtraAnalyticsParameters(shareText, "Google+");
        return url;
    }

    /**
     * Appends the analytics parameters to the url: "&amp;" if the url already has a query, "?" otherwise,
     * followed by getMedium(medium) + "&amp;" + getSource(). A malformed url is returned unchanged.
     *
     * @param url    url string
     * @param medium value of the utm_medium parameter
     * @return new url string with analytics parameters
     */

    public String appendExtraAnalyticsParameters(String url, String medium) {
        // A null url (no link) gives "".
        StringBuilder urlBuilder = new StringBuilder(url == null ? "" : url);
        try {
            // Parsed only to test for a query. For example, "...?x=1" with medium FB becomes
            // "...?x=1&utm_medium=FB&utm_source=tablet" on a tablet.
            URL urlString = new URL(url);
            if (urlString.getQuery() != null) {
                urlBuilder.append("&");
            } else {
                urlBuilder.append("?");
            }
            urlBuilder.append(getMedium(medium)).append("&").append(getSource());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return urlBuilder.toString();
    }

    public String getMedium(String medium) {
        return UTM_MEDIUM + "=" + medium;
    }

    public String getSource() {
        // Read from BaseActivity.IS_TABLET at each call.
        return UTM_SOURCE + "=" + (BaseActivity.IS_TABLET ? "tablet" : "smartphone");
    }
}
