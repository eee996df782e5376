/*
 * Holds analytics settings in public fields, each with a non-null default.
 */
package com.garlalix.defaultapp.dto;

public class AnalyticsItem {
    /**
     * A string flag, defaulting to "true".
     */
    public String enabled = "true";
    public boolean https = false;
    // Analytics provider type
    public String type = "";
    public String trackingServer = "";
    public String trackingRSID = "";
    public EventItems events = new EventItems();
}
