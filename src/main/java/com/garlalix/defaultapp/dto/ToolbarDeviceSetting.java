package com.garlalix.defaultapp.dto;

/**
 * Placement of a toolbar on one device type: position "top" or "bottom", display "block" or
 * "none".
 */
public class ToolbarDeviceSetting {
    public String position;
    public String display;
    public boolean transparent;
    public ToolbarPortrait portrait;
    public ToolbarLandscape landscape;
}
