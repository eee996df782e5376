package com.garlalix.defaultapp.dto;

/**
 * In-app billing switch, "true" or "false".
 */
public class InAppBilling {
    public String enabled;
}
