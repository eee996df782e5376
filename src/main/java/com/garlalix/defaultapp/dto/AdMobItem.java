package com.garlalix.defaultapp.dto;

/**
 * Banner ad settings: size as integer strings, a colour string and delays in milliseconds.
 */
public class AdMobItem {
    public String unitId;
    public String width;
    public String height;
    public String adBackgroundColor;
    public int initialDelay;
    public int refreshDelay;
}
