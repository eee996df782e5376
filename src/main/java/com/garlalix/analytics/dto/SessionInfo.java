package com.garlalix.analytics.dto;

import java.util.Date;

/**
 * A finished session: its length in seconds and when it was paused (the time it is made).
 */
public class SessionInfo {
    public long sessionTime;
    public Date pauseTime = new Date();

    public SessionInfo(long sessionTime) {
        this.sessionTime = sessionTime;
    }
}
