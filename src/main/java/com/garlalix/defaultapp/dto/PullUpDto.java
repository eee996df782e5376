package com.garlalix.defaultapp.dto;

/**
 * Pull-up at the end of a page: the page function to call.
 */
public class PullUpDto {
    public boolean enabled;
    public String callback;
}
