package com.garlalix.analytics.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What analytics reports about one displayed page: its event type, parameters and when it was
 * made (taken as the time the page was shown).
 */
public class AnalyticsInfo {
    private String mType;
    private final Map<String, String> mParams = new HashMap<>();
    private final Date mStartTime = new Date();

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setParam(String key, String value) {
        mParams.put(key, value);
    }

    public String getParam(String key) {
        return mParams.get(key);
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public Date getStartTime() {
        return mStartTime;
    }
}
