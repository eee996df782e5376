package com.garlalix.defaultapp.dto;

/**
 * Timer for pages that never report they are finished: "true"/"false" flags and the timeout in
 * seconds, all strings.
 */
public class AppsurlFinishTimeout {
    public String enabled;
    public String timeoutInSec;
    public String navigate;
}
