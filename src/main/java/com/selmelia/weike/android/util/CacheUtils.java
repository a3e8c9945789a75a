/*
 * Keeps two process-wide in-memory maps, one for the home page and one for everything else. Both
 * are synchronizedMap wrappers, so each single get or put holds the map's lock. No method here
 * removes entries, so a value stays until the same key is put again or the process ends.
 */
package com.selmelia.weike.android.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 内存缓存：首页的一份，其他的一份
 */
public class CacheUtils {

    private static final Map<String, Object> HOME_PAGE_CACHE = Collections.synchronizedMap(new HashMap<String, Object>());
    private static final Map<String, Object> OBJECT_CACHE = Collections.synchronizedMap(new HashMap<String, Object>());

    public static Object getHomePageCache(String key) {
        return HOME_PAGE_CACHE.get(key);
    }

    public static void setHomePageCache(String key, Object value) {
        HOME_PAGE_CACHE.put(key, value);
    }

    public static Object getObjectFromCache(String key) {
        return OBJECT_CACHE.get(key);
    }

    public static void setObjectToCache(String key, Object value) {
        OBJECT_CACHE.put(key, value);
    }
}
