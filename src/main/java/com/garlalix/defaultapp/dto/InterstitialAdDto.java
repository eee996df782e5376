package com.garlalix.defaultapp.dto;

/**
 * Interstitial ad settings: the ad unit or an inline HTML ad page, and the page counts at which it
 * shows.
 */
public class InterstitialAdDto {
    public String unitId;
    public String adPage;
    public boolean enableInline;
    public int displayCounter;
    public int firstDisplayCounterArticle;
}
