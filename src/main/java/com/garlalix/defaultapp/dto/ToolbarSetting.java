package com.garlalix.defaultapp.dto;

import org.json.douglascrockford.JSONObject;

/**
 * A toolbar template's registerSettings object, per device type (Gson target).
 */
public class ToolbarSetting {
    public ToolbarDeviceSetting tablet;
    public ToolbarDeviceSetting smartphone;
    /**
     * The same settings as raw JSON (its "subscribe" object is read); set after parsing.
     */
    public transient JSONObject jsonObject;
}
