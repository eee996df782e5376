package com.garlalix.defaultapp.dto;

/**
 * One application of the workspace list of apps (Gson target; fields named as the JSON keys).
 */
public class WorkspaceApps {
    private String network_id;
    private String portrait_splash_url;
    private String landscape_splash_url;

    public String getNetworkId() {
        return network_id;
    }

    public String getPortraitSplashUrl() {
        return portrait_splash_url;
    }

    public String getLandscapeSplashUrl() {
        return landscape_splash_url;
    }
}
