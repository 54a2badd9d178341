/*
 * A plain mutable record that AudioCacheMap keeps per url and writes as one line of its map file.
 * path starts as "" and status as READY, so a fresh item reads as not cached.
 */
package com.nordeto.skilletalbummusic;

/**
 * One cached url: where its file is stored, whether that file is there, and how far it got.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key;
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public boolean stored;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * A field-by-field copy, used by mergeFrom so that two maps never share one item.
     */
    CacheItem(CacheItem other) {
        this.key = other.key;
        this.path = other.path;
        this.status = other.status;
        this.stored = other.stored;
        this.progress = other.progress;
    }

    /**
     * A new blank item, standing for "no item": no key, no path, READY and not stored.
     */
    public static CacheItem empty() {
        // A new object on every call, so changing it alters no map.
        return new CacheItem("");
    }
}
