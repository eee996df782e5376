package com.garlalix.defaultapp.dto;

/**
 * The section page parameter sent as {"cat":"id"}.
 */
public class Sectionparam {
    private String cat;

    public void setCat(String cat) {
        this.cat = cat;
    }
}
