/*
 * Holds popup geometry and options as strings; type, url, cat and autoclose start null.
 */
package com.garlalix.defaultapp.dto;

public class PopUpWindowDimension {
    public String w = "-1";
    public String h = "-1";
    public String x = "0";
    public String y = "0";
    public String transparent = "false";
    public String type;
    public String url;
    public String cat;
    public String autoclose;
}
