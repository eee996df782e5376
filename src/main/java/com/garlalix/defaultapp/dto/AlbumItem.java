/*
 * Holds one album entry; title and caption start empty, not null.
 */
package com.garlalix.defaultapp.dto;

public class AlbumItem {

    public String title = "";
    public String caption = "";
    public String dimension;
    public String url;
    public String origUrl;
}
