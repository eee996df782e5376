/*
 * Holds the settings for one JSON download as a mutable object. Some setters return the same
 * object so calls can be chained, and the rest return nothing. getClone gives a field-by-field
 * copy, so a caller can change one download's settings without touching another's.
 */
package com.garlalix.json.dto;

import com.garlalix.defaultapp.manager.FileSystemJsonManager;

public class JsonDownloadParams implements Cloneable {
	/**
	 * The constructor always overwrites this default, as well as url, category and cacheImages.
	 * Only backgroundImageCaching (true), multiCatDownload and displayProgressBar keep their
	 * defaults until they are set.
	 */
	private int message = FileSystemJsonManager.MSG_JSON_OBJECT_DOWNLOADED;
	private String url = null;
	private String category = null;
	private boolean cacheImages = false;
	private boolean backgroundImageCaching = true;
	private boolean multiCatDownload = false;
	private boolean displayProgressBar = false;

	public JsonDownloadParams(String category, String url, int message,
			boolean cacheImages) {
		this.url = url;
		this.category = category;
		this.message = message;
		this.cacheImages = cacheImages;
	}

	public int getMessage() {
		return message;
	}

	public void setMessage(int message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCategory() {
		return category;
	}

	public JsonDownloadParams setCategory(String category) {
		this.category = category;
		return this;
	}

	public boolean isCacheImages() {
		return cacheImages;
	}

	public void setCacheImages(boolean cacheImages) {
		this.cacheImages = cacheImages;
	}

	public boolean isMultiCatDownload() {
		return multiCatDownload;
	}

	public JsonDownloadParams setMultiCatDownload(boolean multiCatDownload) {
		this.multiCatDownload = multiCatDownload;
		return this;
	}

	public boolean isBackgroundImageCaching() {
		return backgroundImageCaching;
	}

	public JsonDownloadParams setBackgroundImageCaching(
			boolean backgroundImageCaching) {
		this.backgroundImageCaching = backgroundImageCaching;
		return this;
	}

	public boolean isDisplayProgressBar() {
		return displayProgressBar;
	}

	public JsonDownloadParams setDisplayProgressBar(boolean displayProgressBar) {
		this.displayProgressBar = displayProgressBar;
		return this;
	}
	/**
	 * The class implements Cloneable, so super.clone does not throw here, the catch branch is not
	 * reached and the copy returned is non-null. All fields are primitives or Strings, so the copy
	 * can be changed without affecting the original.
	 */
	public JsonDownloadParams getClone(){
		JsonDownloadParams downloadParams= null;
		try {
			 downloadParams = (JsonDownloadParams)this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return downloadParams; 
	}
	 protected Object clone() throws CloneNotSupportedException {
		 return super.clone();
	 }
}
