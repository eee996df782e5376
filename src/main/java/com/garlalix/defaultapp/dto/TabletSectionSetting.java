package com.garlalix.defaultapp.dto;

/**
 * Section settings for tablets; the app reads none of them.
 */
public class TabletSectionSetting {
}
