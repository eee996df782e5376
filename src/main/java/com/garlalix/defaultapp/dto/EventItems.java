package com.garlalix.defaultapp.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics event parameters: those sent with every event, and per-event parameters for the
 * install and session events.
 */
public class EventItems {
    public Map<String, String> _all = new HashMap<>();
    public Map<String, Map<String, String>> installEvent = new HashMap<>();
    public Map<String, Map<String, String>> sessionEvent = new HashMap<>();
}
