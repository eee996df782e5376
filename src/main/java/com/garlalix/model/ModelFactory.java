/*
 * Keeps a weak reference to an activity and hands it to the FileSystemJsonManager singleton on
 * request. initModelInstance must run before getModelInstance; until then mActivity is null and
 * getModelInstance throws NullPointerException.
 */
package com.garlalix.model;

import android.app.Activity;

import com.garlalix.defaultapp.manager.FileSystemJsonManager;

import java.lang.ref.WeakReference;

/** 
 * Factory class for the ModelConnector instance
 *
 */
public class ModelFactory {

	private static String FILE_SYSTEM = "filesystem";
	
	private static String SQLITE = "SQLITE";
	
	private static WeakReference<Activity> mActivity;
	
	public static synchronized void initModelInstance(Activity activity, String dataSystem){
		mActivity = new WeakReference<Activity>(activity);
	}
	
	public static ModelConnector getModelInstance(){
		return FileSystemJsonManager.getInstance(mActivity.get());
	}

	public static void destroy() {
		FileSystemJsonManager.destroy();
	}
}
