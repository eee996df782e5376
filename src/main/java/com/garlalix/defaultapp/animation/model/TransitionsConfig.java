package com.garlalix.defaultapp.animation.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A POJO class to hold the configuration of Transitions
 */
public class TransitionsConfig {
    /**
     * Specifies the default transition which is used by the majority of the pages when
     * the user moves from one page to another
     */
    public String defaultTransition = "NONE";
    /**
     * Specifies the swipe transition which is used when the user swipes to next/previous
     * article within a category
     */
    public String articleSwipeTransition = "NONE";
    /**
     * Holds all the different implementations of the transitions
     */
    public Map<String, Map> config = new HashMap<>();
}
