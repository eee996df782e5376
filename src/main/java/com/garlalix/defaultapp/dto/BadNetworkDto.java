package com.garlalix.defaultapp.dto;

/**
 * Request timeout in seconds, as a decimal string.
 */
public class BadNetworkDto {
    public String reqTimeout;
}
