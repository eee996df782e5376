package com.garlalix.model;

import android.app.Activity;
import android.os.Handler;

import com.garlalix.json.dto.JsonDownloadParams;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

/**
 * The ModelConnector is the EXPOSED interface.
 * The onus will be on the respective implementation classes to match the signatures below.
 */
public interface ModelConnector {
	
	public JSONArray getJsonArray();
	
	public void setJsonArray(JSONArray jsonArray);
	
	public JSONObject getJsonObject();

	public void setJsonObject(JSONObject jsonObject);
	
	public JSONArray getJSONSkeletonArray();
	
	public void setJSONSkeletonArray(JSONArray jsonSkeletonArray);
	
	public void deleteAll();
	
	/**
	 * params carries the url, category, message code and caching flags in one object.
	 */
	public void downloadSaveJsonData(Activity activity, Handler handler, JsonDownloadParams params);
	
	/**
	 * Variant that takes a bare url and one extra string in place of JsonDownloadParams.
	 */
	public void downloadSaveSpecifiedCatJsonData(Activity activity,
			String url,
			Handler handler,String addtionalParam);
}
