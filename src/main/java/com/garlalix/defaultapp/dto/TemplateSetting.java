package com.garlalix.defaultapp.dto;

import com.garlalix.defaultapp.util.Log;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;

/**
 * Paging and display options of a template, read from the JSON object in its
 * "<!-- CONTROL_SETTINGS {...} -->" comment. Keys that are absent keep the defaults below.
 */
public class TemplateSetting {
    private static final String TAG = TemplateSetting.class.getSimpleName();

    public boolean isPaging;
    /**
     * Objects per page when paging; positive, as the mergers divide and step by them.
     */
    public int portraitObjCount = 1;
    public int landScapeObjCount = 1;
    /**
     * Objects on the single page of a template that does not page; by default all of them.
     */
    public int objCount = Integer.MAX_VALUE;
    public boolean displayAd;
    public boolean hideToolbar;
    public boolean allowRightPanning;

    /**
     * Text that is not such an object leaves every default.
     */
    public TemplateSetting(String controlSettings) {
        try {
            new GsonBuilder()
                    .registerTypeAdapter(TemplateSetting.class, (InstanceCreator<TemplateSetting>) type -> this)
                    .create().fromJson(controlSettings, TemplateSetting.class);
        } catch (JsonParseException e) {
            Log.w(TAG, "Unreadable control settings, defaults kept: " + e.getMessage());
        }
    }
}
