/*
 * Landscape toolbar position and size as strings, matching ToolbarPortrait's defaults.
 */
package com.garlalix.defaultapp.dto;

public class ToolbarLandscape {
    public String x = "0";
    public String y = "0";
    public String width = "-1";
    public String height = "60";
}
