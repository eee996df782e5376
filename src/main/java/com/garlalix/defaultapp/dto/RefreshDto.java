/*
 * Pairs pull-down and pull-up refresh settings; both start null.
 */
package com.garlalix.defaultapp.dto;

public class RefreshDto {
    public PullDownDto pullDown;
    public PullUpDto pullUp;
}
