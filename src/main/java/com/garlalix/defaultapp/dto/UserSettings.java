package com.garlalix.defaultapp.dto;

import com.garlalix.defaultapp.animation.model.TransitionsConfig;

import java.util.List;

/**
 * Most options are strings holding "true", "false" or a number. The initializers supply the
 * defaults.
 */
public class UserSettings {
    public String orientation = "";
    public String sectionsLaunchCatId = "";
    public String invokeGetContext = "true";
    public String displayArticleCount = "false";
    public String enableGetAllActiveTemplates = "true";
    public String enableJSONImagePreload = "false";
    public String feedback_email;
    public Object contentOnLaunch = null;
    public BadNetworkDto badNetwork;
    public String quitToLaunchRefresh = "none"; // none, sectionsLaunch, singleLaunch
    public String backgroundToForegroundRefresh = "none"; // none, sectionsLaunch, singleLaunch
    /**
     * UserSettings to enable the link url fetch. Set user specific Link.
     */
    public String fetch = null;

    // To load additional app specific code per app
    public String appCustomisation = null;
    @Deprecated
    public ForceTemplateItem forceTemplates = new ForceTemplateItem();
    @Deprecated
    public ForceOrientationItem forceOrientation = new ForceOrientationItem();
    /**
     * A number held as a string, "100" by default.
     */
    public String maxArticles = "100";
    /**
     * User specific activity indicator setting.
     */
    public String customActivityIndicator = "0";
    /**
     * External iframe link url.
     */
    public String externalIFrameLink = "";
    /**
     * Section level No-Content template for sections having no data.
     */
    public String noContentTemplate = "";

    /**
     * Enable push notification if it is true.
     */
    public String isPushNotificationEnabled = "false";

    /**
     * Timeout to finish AppsUrlActivity
     */
    public AppsurlFinishTimeout appsurlFinishTimeout = new AppsurlFinishTimeout();
    
    /**
     * Enable disable Caching feature
     */
    public String enableCaching = "true";
    
    /**
     * Enable disable Caching feature for JSON Images
     */
    public String jsonImageCaching = "false";
    
    /**
     * Enable disable Caching feature for JSON Images for article.
     */
    public String jsonImageCachingArticle = "false";

    /**
     * Boolean to enable pull up activity wheel for section and audit page loading.
     */
    public String displayActivityWheel = "false";
    
    /**
     * In seconds, skip button will appear after this much value.
     */
    public String skipCustomFinishInSec = "0";

    /**
     * This variable is used to decide whether to use deprecated iOS support share options (used on ios7)
     */
    public String enableIOS7Share = "false";
    
    /**
     * This variable is used to store the type of transitions required for each templates used.
     */
    public TransitionsConfig transitions = new TransitionsConfig();
	
	/**
     * offScreenPageLimit is used to decide the number of pages held in memory in ViewPager.
     */
    public int offScreenPageLimit = 2;

    /**
     * The config objects from here down have no initializer and stay null unless set.
     */
    public PageCountInfo pageCountInfo;

    public InAppPurchase inAppPurchase;

    public AdMobItem adMob;

    public List<String> preloadImages;
    
    public boolean preloadImagesSyncIcon;

    public InAppBilling inAppBilling;

    public List<String> includeTemplateTypes;
    public AnalyticsItem analytics;
    /**
     * gallery mode interstitial ad config object
     */
    public InterstitialAdDto galleryInterstitialAd;
    /**
     * normal mode interstitial ad config object
     */
    public InterstitialAdDto interstitialAd;

}
