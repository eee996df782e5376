/*
 * Holds the one process-wide analytics connector. The first init picks the Omniture connector when
 * the settings name that type, ignoring case, and the default connector otherwise.
 */
package com.garlalix.analytics;

import android.app.Activity;

import com.garlalix.analytics.impl.OmnitureConnector;
import com.garlalix.defaultapp.dto.UserSettings;

public class AnalyticsFactory {
	
	private static final String OMNITURE = "omniture";
	private static AnalyticsConnector connector = null;
	
	public static void initAnalyticsInstance(Activity activity, UserSettings settings) {
		
		// Later init calls are ignored until destroy clears the field, and destroy first flushes
		// the last page view.
		if (connector == null) {	
			if (settings.analytics != null && settings.analytics.type.equalsIgnoreCase(OMNITURE)) {
				connector = OmnitureConnector.getInstance(activity, settings.analytics);
			} else {			
				connector = DefaultAnalyticsConnector.getInstance(activity, settings.analytics);			
			} 
		}
	}
	
	public static AnalyticsConnector getAnalyticsInstance() {		
		return connector;
	}
	
	public static void destroy() {
		if (connector != null) {
			connector.reportLastPageView();
		}
		connector = null;
	}

}
