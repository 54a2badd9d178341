/*
 * Declares only the StatusListener callback, which AudioCacheMap calls on each setStatus with a
 * non-null key, after storing the status.
 */
package com.nordeto.skilletalbummusic;

import com.nordeto.skilletalbummusic.CacheItem.CacheStatus;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface CacheController {

    /**
     * Told of each status set on a cached url.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheStatus status);
    }
}
