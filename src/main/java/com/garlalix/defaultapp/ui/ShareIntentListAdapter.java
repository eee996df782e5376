/*
 * Backs the share grid. Each row shows a ResolveInfo's label and icon, and a tap reports
 * analytics, closes the helper's dialog, then launches the entry. Installed apps are launched with
 * the intent ShareHelper stored under their package. The clipboard, LinkedIn and print dummies are
 * recognised by class and handled here instead. The adapter shares its item list with the helper,
 * so See More appends into that list and refreshes the grid.
 */
package com.garlalix.defaultapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.share.LinkedInShareActivity;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Adapter to load the all the share intents
 */
public class ShareIntentListAdapter extends BaseAdapter {
    /**
     *  The context object
     */
    Activity context;
    /**
     *  List of share items to be loaded
     */
    List<ResolveInfo> items;
    /**
     * Layout resource id for each item
     */
    int layoutId;

    /**
     * Map containing the intents
     */
    Map<String, Intent> intents;
    /**
     * Flag to identify if the arrow to be displayed or not
     */
    boolean[] arrows;

    /**
     * Share helper object
     */
    ShareHelper helper;

    /**
     *  Constructor for the adapter
     *
     * @param context
     * @param helper
     * @param layoutId
     * @param targetInfos
     * @param targetedShareIntents
     */
    public ShareIntentListAdapter(Activity context,ShareHelper helper,
             int layoutId, List<ResolveInfo> targetInfos,
                                    final Map<String, Intent> targetedShareIntents) {
        // Nothing is copied: items and intents are the helper's own collections, and later changes
        // to them show in the grid.
        this.context = context;
        this.items = targetInfos;
        this.layoutId = layoutId;
        this.intents = targetedShareIntents;
        this.helper = helper;
    }

    /**
     * Function that adds the more option in response to the See More Message.
     *
     * @param otherInfos
     */
    public void addItems(List<ResolveInfo> otherInfos) {
        // Appends to the shared list, which is the helper's targetInfos, then refreshes so the
        // grid shows the extra apps.
        items.addAll(otherInfos);
        notifyDataSetChanged();
    }

    /**
     * Short codes reported to analytics instead of labels. getAppName uses them for known
     * packages, and reportAnalytics uses the clipboard code.
     */
    public static String SHARE_FB = "FB";
    public static String SHARE_TW = "TW";
    public static final String SHARE_CLIPBOARD = "CLIPBOARD";
    public static String SHARE_EMAIL = "Email";
    public static String SHARE_PINTREST = "PINTREST";
    public String getAppName(ApplicationInfo info) {
        String strAppName = "";


        // Known packages report a short code, and both mail packages share the Email code. Any
        // other package reports its application label.
        if (info.packageName.equalsIgnoreCase("com.facebook.katana")) {
            strAppName = SHARE_FB;
        } else if (info.packageName.equalsIgnoreCase("com.twitter.android")) {
            strAppName = SHARE_TW;
        } else if (info.packageName.equalsIgnoreCase("com.google.android.gm") || info.packageName.equalsIgnoreCase("com.android.email")) {
            strAppName = SHARE_EMAIL;
        } else if (info.packageName.equalsIgnoreCase("com.pinterest")) {
            strAppName = SHARE_PINTREST;
        } else {
            strAppName = info
                    .loadLabel(context.getPackageManager()).toString();
        }
        return strAppName;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int pos, View convertView, ViewGroup parent) {
        Log.d("Position", pos + "");
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call instead of reusing convertView, so each row gets its
        // own listener bound to its own item.
        View row = inflater.inflate(layoutId, null, false);
        TextView label = (TextView) row.findViewById(R.id.text);
        final ResolveInfo item = items.get(pos);
        label.setText(item.loadLabel(context
                .getPackageManager()).toString());
        ImageView image = (ImageView) row
                .findViewById(R.id.image);
        image.setBackgroundResource(0);
        image.setImageDrawable(item.loadIcon(context
                .getPackageManager()));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics are reported before the dialog closes and the entry launches. If the
                // launch throws, the exception is logged and the setActivity call below is
                // skipped.
                reportAnalytics(item);
                helper.closeCustomShareDialog();
                try {
                    launchShareTarget(item);
                    Utility.setActivity(FBLoginActivity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return row;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Launch the appropriate share target, whether it is a dummy package or an installed app
     *
     *  @param item ResolveInfo
     */
    private void launchShareTarget(final ResolveInfo item) {
        // Copies the EXTRA_TEXT of the intent stored under the dummy's package, which is the
        // item's plain share message.
        if(item instanceof ShareHelper.DummyClipboardLaunchable){
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData
                    .newPlainText(
                            "Text",
                            intents.get(item.activityInfo.packageName)
                                    .getExtras()
                                    .get(android.content.Intent.EXTRA_TEXT)
                                    .toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "Text Copied", Toast.LENGTH_SHORT).show();
        }
        else if(item instanceof ShareHelper.DummyLinkedIn){
            try {
                String shareLink = "";
                // The link prefers shareLink, then emShareLink, else stays empty. Title and
                // message default to empty strings, so URLEncoder is always given a value.
                if(helper.mShareurlParamMap.get("shareLink") != null){
                    shareLink = helper.mShareurlParamMap.get("shareLink");
                }
                else if(helper.mShareurlParamMap.get("emShareLink") != null){
                    shareLink = helper.mShareurlParamMap.get("emShareLink");
                }

                String shareTitle = "";
                if(helper.mShareurlParamMap.get("shareSubj") != null){
                    shareTitle = helper.mShareurlParamMap.get("shareSubj");
                }

                String sharemesg = "";
                if(helper.mShareurlParamMap.get("shareMesg") != null){
                    sharemesg = helper.mShareurlParamMap.get("shareMesg");
                }

                shareLink = helper.addExtraParam(shareLink,"LinkedIn");

                // Each value is URL-encoded as UTF-8. For example, a message "a b" becomes
                // summary=a+b.
                String shareUrl = "http://www.linkedin.com/shareArticle?mini=true"
                        + "&url=" + URLEncoder.encode(shareLink, "UTF-8")
                        + "&summary=" + URLEncoder.encode(sharemesg, "UTF-8")
                        + "&title=" + URLEncoder.encode(shareTitle, "UTF-8")
                        + "&source=Garlalix";

                Log.d("Linkedin url :", shareUrl);
                launchExternalBrowser(shareUrl);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }else if(item instanceof ShareHelper.DummyPrint){

            Intent intent = new Intent(context,PdfWebviewActivity.class);
            // The item's printLink is appended as the pdfLink value of a fixed print URL, which is
            // passed to the viewer as pdf_url.
            String pdfLink = helper.mShareItem.printLink;
            intent.putExtra("pdf_url","http://appsurl/print?pdfLink="+pdfLink);
            context.startActivity(intent);
        }
        else{
            // Installed apps start the intent ShareHelper built for their package, with that
            // package set and the image attached where one exists.
            context.startActivity(intents
                    .get(item.activityInfo.packageName));
        }
    }

    private void launchExternalBrowser(String url) {

        try {
            // Building a URL only checks the address. A malformed one is logged and no activity
            // starts.
            Log.d("External Link", new URL(url).toString());
            Intent externalWebviewIntent = new Intent(context, LinkedInShareActivity.class);
            externalWebviewIntent.putExtra("external_webview_url", url);
            context.startActivity(externalWebviewIntent);

        } catch (MalformedURLException e) {
            Log.d("INAPPBROWSER", "Malformed URL");
        }
    }

    /**
     * Report the analytics details.
     *
     * @param item
     */
    private void reportAnalytics(ResolveInfo item) {
        // With no analytics instance, nothing is reported, and the custom event below is skipped
        // as well.
        if (AnalyticsFactory.getAnalyticsInstance() == null) return;
        // Dummy entries are disabled and reported by their label, the clipboard by its code
        if(!item.activityInfo.enabled){
            AnalyticsFactory.getAnalyticsInstance().
                    reportShare(item instanceof ShareHelper.DummyClipboardLaunchable ? SHARE_CLIPBOARD :
                            item.loadLabel(context
                                    .getPackageManager()).toString(), helper.mShareAnalyticsParams);
        }
        else{
            AnalyticsFactory.getAnalyticsInstance()
                    .reportShare(getAppName(item.activityInfo.applicationInfo), helper.mShareAnalyticsParams);
        }

        // An analytics parameter holding JSON is parsed into a map and reported as a custom event
        // after the share report.
        if( helper.mShareurlParamMap != null) {
            if (helper.mShareurlParamMap.get("analytics") != null) {
                Gson gson = new Gson();
                Map<String, Map<String, String>> data = gson.fromJson(helper.mShareurlParamMap.get("analytics"), Map.class);
                //Customize Analytics Event
                AnalyticsFactory.getAnalyticsInstance().reportCustomEvent(data);
            }
        }
    }
}
