/*
 * Forwards the app's analytics calls to the shared ADMS_Measurement tracker and then to the
 * matching superclass method. Each report method starts from getDefaultValues(), adds its own keys
 * and sends one named event through reportEvent. Install, session and page events first run any
 * configured custom events through trackCustomEvents, and the built-in event is skipped when one
 * of them has a "default." key. Tracking is configured and started in the constructor and on each
 * onResume, and stopped in onPause. A page's event is sent only when the next page replaces it,
 * using the previousInfo and previousCustomEvents state held by the superclass.
 */
package com.garlalix.analytics.impl;

import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.garlalix.analytics.AnalyticsConnector;
import com.garlalix.analytics.DefaultAnalyticsConnector;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.defaultapp.dto.AnalyticsItem;
import com.garlalix.defaultapp.util.Utility;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**

 * Adobe connector implementation

 */
public class OmnitureConnector extends DefaultAnalyticsConnector {
    /**
     * Creates a new connector
     *
     * @param activity Activity to provide context
     * @param settings Adobe settings
     */
    public static AnalyticsConnector getInstance(Activity activity, AnalyticsItem settings) {
        // The constructor is private, so this factory is the only way to get a connector.
        return new OmnitureConnector(activity, settings);
    }

    private OmnitureConnector(Activity activity, AnalyticsItem settings) {
        super(activity, settings);
        // Runs after the superclass constructor; onResume repeats the same setup.
        initOmnitureConnector();
    }

    private void initOmnitureConnector() {
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(mActivity);
        measurement.configureMeasurement(this.settings.trackingRSID, this.settings.trackingServer);
        measurement.setSSL(this.settings.https);
        measurement.setOfflineTrackingEnabled(true);
        measurement.setLifecycleSessionTimeout(30);
        // Starts lifecycle tracking for this activity; onPause ends it with stopActivity.
        measurement.startActivity(mActivity);
    }

    /**
     * Any exception from the tracker is caught and printed, so a failed send never reaches the
     * report methods.
     */
    private void reportEvent(String options, Hashtable<String, Object> params){
        try {
            ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(mActivity);
            measurement.trackEvents(options, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends one event per key of events, each with its own copy of params plus that event's
     * parameters. Returns true if any key started with "default.", which tells the caller to skip
     * its built-in event. For example, "default.GarlalixInstall" is sent as "GarlalixInstall" and the
     * method returns true. events must not be null.
     */
    private boolean trackCustomEvents(Hashtable<String, Object> params, Map<String, Map<String, String>> events) {

        Set<String> keys = events.keySet();
        boolean defaultEventWasTracked = false;

        for (String event : keys) {
            Map<String, String> eventItemParams = events.get(event);
            Set<String> eventParamKeys = eventItemParams.keySet();
            // Each event gets its own shallow copy of params, so keys added for one event do not
            // leak into the next.
            Hashtable<String, Object> cloneHash = (Hashtable<String, Object>)params.clone();

            for (String paramKey : eventParamKeys) {
                String paramValue = eventItemParams.get(paramKey);
                if (paramKey.startsWith("custom.")) {
                    // replace removes every "custom." in the key, not only the prefix;
                    // "custom.section" becomes "section".
                    paramKey = paramKey.replace("custom.", "");
                }
                // Values are resolved against the original params, not the clone, so a value
                // cannot depend on a key added earlier for the same event.
                cloneHash.put(paramKey, getCustomPropertyValue(paramValue, params));
            }

            if (event.startsWith("default.")) {
                // For example, "default.GarlalixInstall" is sent as "GarlalixInstall" and marks
                // the built-in event as already covered.
                event = event.replace("default.", "");
                defaultEventWasTracked = true;
            } else if (event.startsWith("custom.")) {
                event = event.replace("custom.", "");
            }
            reportEvent(event, cloneHash);

        }

        return defaultEventWasTracked;

    }

    /**
     * The time spent is the milliseconds from startTime to now, stored as a Long; a startTime
     * 1,500 ms in the past gives 1500.
     */
    private void addStartAndSpentTimes(Date startTime,Hashtable<String, Object> params) {
        params.put("GarlalixEventStartTime", Utility.getISO8601(startTime));
        params.put("GarlalixEventTimeSpent", new Date().getTime() -startTime.getTime());
    }


    @Override
    public void reportInstallation(String version) {
        String eventName = "GarlalixInstall";
        Hashtable<String, Object> params = this.getDefaultValues();
        params.put("GarlalixEventOSVersion", version);

        // The built-in install event is sent only if no configured install event had a "default."
        // key.
        if (!trackCustomEvents(params, this.settings.events.installEvent)) {
            reportEvent(eventName, params);
        }

        // The superclass runs after this connector has sent its own event.
        super.reportInstallation(version);

    }

    @Override
    public void reportSessionStatistics(long time, boolean forceSend) {
        // Only delegates; this connector sends session statistics from onResume instead.
        super.reportSessionStatistics(time, forceSend);
    }

    @Override
    public void saveAndReportPageDisplayInfo(AnalyticsInfo newPage, Map<String, Map<String, String>> customEvents) {

        // previousInfo is the page shown before newPage. Its event goes out only now, when its
        // time spent is known; on the first page it is null and nothing is sent.
        if (this.previousInfo != null) {
            Hashtable<String, Object> params = getDefaultValues();
            // The previous page's params overwrite any default values that share a key.
            params.putAll(previousInfo.getParams());

            // Custom events get params without GarlalixEventTimeSpent, because that key is only
            // added afterwards for the built-in event named by the page type.
            if (this.previousCustomEvents == null || !trackCustomEvents(params, this.previousCustomEvents)) {
                params.put("GarlalixEventTimeSpent", new Date().getTime() - this.previousInfo.getStartTime().getTime());
                reportEvent(this.previousInfo.getType(), params);
            }
        }

        // The superclass is called last, after previousInfo has been read for this report.
        super.saveAndReportPageDisplayInfo(newPage, customEvents);

    }


    @Override
    public void reportSectionsView(Date startTime, String categoryId, String categoryTitle) {

        // Section views do not carry the current page's params, unlike gallery and video views.
        Hashtable<String, Object> params = getDefaultValues();

        addStartAndSpentTimes(startTime, params);
        params.put("GarlalixEventCategoryId", categoryId);
        params.put("GarlalixEventCategoryTitle", categoryTitle);
        this.reportEvent("GarlalixCategoryMenuDisplay", params);
        super.reportSectionsView(startTime, categoryId, categoryTitle);
    }

    @Override
    public void reportGalleryView(Date startTime, String url, String caption) {

        Hashtable<String, Object> params = getDefaultValues();
        // Page params come before the time keys, so the start and spent times always win on a
        // clash.
        if (previousInfo != null) params.putAll(previousInfo.getParams());
        addStartAndSpentTimes(startTime,params);
        params.put("GarlalixEventPhotoURL", url);
        params.put("GarlalixEventPhotoTitle", caption);
        this.reportEvent("GarlalixPhotoDisplay", params);
        super.reportGalleryView(startTime, url, caption);

    }


    @Override
    public void reportVideoView(Date startTime, String url){
        Hashtable<String, Object> params = getDefaultValues();
        if (previousInfo != null) params.putAll(previousInfo.getParams());
        addStartAndSpentTimes(startTime,params);
        params.put("GarlalixEventVideoURL", url);
        this.reportEvent("GarlalixVideoDisplay", params);
        super.reportVideoView(startTime, url);

    }

    @Override
    public void reportShare(String dest, Map<String, String> contentInfo) {
        Hashtable<String, Object> params = getDefaultValues();
        params.put("GarlalixEventShareChannel", dest);
        params.putAll(contentInfo);
        // Added after contentInfo, so the current page's params overwrite content keys with the
        // same name.
        if (previousInfo != null) params.putAll(previousInfo.getParams());
        this.reportEvent("GarlalixArticleShare", params);
        super.reportShare(dest, contentInfo);
    }


    @Override
    public void reportFavoriteUpdate(String operation, String articleId){
        Hashtable<String, Object> params = getDefaultValues();
        if (previousInfo != null) params.putAll(previousInfo.getParams());
        params.put("GarlalixFavoriteOperation", operation);
        params.put("GarlalixEventArticleId", articleId);
        this.reportEvent("GarlalixFavoriteUpdate", params);
        super.reportFavoriteUpdate(operation, articleId);
    }

    @Override
    public void reportAdView(String unitId, String type){
        // Ad events carry only the defaults and the ad keys, without page params.
        Hashtable<String, Object> params = getDefaultValues();
        params.put("GarlalixAdId", unitId);
        params.put("GarlalixAdType", type);
        this.reportEvent("GarlalixAdView", params);
        super.reportAdView(unitId, type);

    }


    @Override
    public void reportAdClick(Date startTime, String unitId, String type){
        Hashtable<String, Object> params = getDefaultValues();
        params.put("GarlalixAdId", unitId);
        params.put("GarlalixAdType", type);
        addStartAndSpentTimes(startTime, params);
        this.reportEvent("GarlalixAdClick", params);
        super.reportAdClick(startTime, unitId, type);
    }


    @Override
    public void reportInterstitialAdView(Date startTime, String adType){
        Hashtable<String, Object> params = getDefaultValues();
        params.put("GarlalixAdActionLink", adType);
        addStartAndSpentTimes(startTime, params);
        // Interstitials use the same event name as reportAdView and carry GarlalixAdActionLink
        // instead of GarlalixAdId.
        this.reportEvent("GarlalixAdView", params);
        super.reportInterstitialAdView(startTime, adType);
    }


    @Override
    public void reportCustomEvent(Map<String, Map<String, String>> customEvents){
        Hashtable<String, Object> params = this.getDefaultValues();

        // The return value is ignored: a custom event call has no built-in event to suppress.
        this.trackCustomEvents(params, customEvents);
        super.reportCustomEvent(customEvents);

    }

    @Override
    public void reportLastPageView(){
        // A null new page flushes the event of the page still shown.
        saveAndReportPageDisplayInfo(null, null);
    }




    @Override
    public void onResume() {
        // Reconfigures the tracker and restarts lifecycle tracking that onPause stopped.
        initOmnitureConnector();
        if (this.sessionInfo != null) {
            Date now = new Date();
            // Session expires after 30 seconds in the background
            if (now.getTime() - this.sessionInfo.pauseTime.getTime() > 30000L) {

                String eventName = "GarlalixSessionStatistics";
                Hashtable<String, Object> params = getDefaultValues();
                // Sends the session time kept in sessionInfo, not a time measured here.
                params.put("GarlalixEventTimeSpent", this.sessionInfo.sessionTime);

                if (!trackCustomEvents(params, this.settings.events.sessionEvent)) {
                    reportEvent(eventName, params);
                }

            }
        }

        super.onResume();
    }


    @Override
    public void onPause(){
        // Uses the no-argument sharedInstance, which depends on the tracker already having been
        // created with the activity in initOmnitureConnector.
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        measurement.stopActivity();
        super.onPause();
    }



}
