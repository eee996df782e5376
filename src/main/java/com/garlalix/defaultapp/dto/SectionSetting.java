/*
 * Holds one section's settings as public fields, with most flags stored as strings.
 */
package com.garlalix.defaultapp.dto;

import java.util.List;

import org.json.douglascrockford.JSONObject;

public class SectionSetting {
    public String type;
    public String name;
    /**
     * The only boolean flag; it defaults to false.
     */
    public boolean fetchOfflineCatIds;
    public String style = "1";
    public String fetchSkeleton = "false";
    public String fetchData = "true";
    public String fetchAd = "true";
    public String ignoreCategory = "true";
    /**
     * The nested objects and lists below start null.
     */
    public RefreshDto refresh;
    public List<String> hashValues;
    public JSONObject jsonObject;
    public SmartPhoneSetionSetting smartphone;
    public TabletSectionSetting tablet;
}
