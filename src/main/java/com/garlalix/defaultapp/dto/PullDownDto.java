package com.garlalix.defaultapp.dto;

/**
 * Pull-down refresh of a page: colours, header height in pixels (0 keeps the layout's) and the
 * page function to call.
 */
public class PullDownDto {
    public boolean enabled;
    public String bgColor;
    public String fontColor;
    public int height;
    public String callback;
}
