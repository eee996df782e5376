package com.garlalix.defaultapp.dto;

import com.garlalix.analytics.dto.AnalyticsInfo;

/**
 * This class holds the web view data which will be shown in the view.
 * It contains the analytics information, template file name and JSON data to fill values in templates.
 */
public class WebviewDto {

    public String url;
    public String templateName = "";
    public String jsonData;
    public String mergedTemplateData;
    public int templateType ;
    /**
     * Initialized so it is never null unless reassigned. templateName defaults to an empty string.
     */
    public AnalyticsInfo analyticsInfo = new AnalyticsInfo();
}
