package com.garlalix.defaultapp.manager;

import android.os.Handler;

/**
 * Restores the cached parts of the app through their managers; each manager reports to the handler
 * as its download would.
 */
public class CacheManager extends BaseManager {

    /**
     * Restores each part whose manager is given (null parts are skipped). User settings go first,
     * because the template restore depends on them.
     */
    public void restoreCache(Handler handler, TemplateManager templateManager,
            FileSystemJsonManager jsonManager, UserSettingManager userSettingManager,
            HomePageManager homePageManager, GarlalixAdsManager adsManager) {
        if (userSettingManager != null) {
            userSettingManager.restoreFromCache(handler);
        }
        if (templateManager != null) {
            templateManager.restoreTemplatesFromCache(handler);
        }
        if (jsonManager != null) {
            jsonManager.restoreFromCache(handler);
        }
        if (homePageManager != null) {
            homePageManager.restoreFromCache(handler);
        }
        if (adsManager != null) {
            adsManager.restoreFromCache(handler);
        }
    }
}
