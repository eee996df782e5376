package com.garlalix.defaultapp.dto;

/**
 * Section settings for phones; the app reads none of them.
 */
public class SmartPhoneSetionSetting {
}
