package com.garlalix.defaultapp.dto;

/**
 * Page indicator: countType "1" dots, "2" a number; yOffset an integer string.
 */
public class PageCountInfo {
    public String countType;
    public String yOffset;
}
