/*
 * Setters create an item for an unknown url on demand, while getters go through findItem and get a
 * blank item instead, so reading never adds entries. Status changes go to statusListener, and the
 * file deletions made by mergeFrom go to deleteListener. write and read are inverses over a
 * tab-separated text format. AudioCacheSaver and AudioCacheUpdater call write; AudioCacheLoader
 * calls read.
 */
package com.nordeto.skilletalbummusic;

import com.nordeto.skilletalbummusic.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache map: url -> CacheItem. A ConcurrentHashMap, since the saver and the updater write
 * a map out on their worker threads while the service changes it on the main thread.
 */
public class AudioCacheMap {

    public interface FileRemovedListener {
        void onFileRemoved(String key, String path, boolean deleted);
    }

    /**
     * A shared map standing for "no map"; the service replaces it with one of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Null in maps built by read and in EMPTY; mergeFrom then deletes without telling anyone.
     */
    FileRemovedListener deleteListener;
    CacheController.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(FileRemovedListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Get then put, so the item a setter changes is the one stored for the key.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Null keys are ignored. Every status set is told to the status listener.
     */
    public void setStatus(String key, CacheStatus status) {
        if (key != null) {
            item(key).status = status;
            // Read once into a local, so a listener cleared between the check and the call can't
            // cause a NullPointerException.
            CacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setStored(String key, boolean stored) {
        if (key != null) {
            item(key).stored = stored;
        }
    }

    public void setProgress(String key, int progress) {
        if (key != null) {
            item(key).progress = progress;
        }
    }

    public void setPath(String key, String path) {
        if (key != null) {
            // Null becomes "", so path is never null and isCached can test its length.
            item(key).path = (path != null ? path : "");
        }
    }

    /**
     * "" for an unknown url.
     */
    public String getPath(String key) {
        return findItem(key).path;
    }

    public CacheStatus getStatus(String key) {
        return findItem(key).status;
    }

    /**
     * True when a stored file is recorded for the url.
     */
    public boolean isCached(String key) {
        CacheItem item = findItem(key);
        // Both are needed: a stored flag with an empty path, or a path never marked stored, counts
        // as not cached.
        return item.stored && item.path.length() > 0;
    }

    /**
     * True when the url's last status is DOWNLOADED.
     */
    public boolean isDownloaded(String key) {
        return findItem(key).status == CacheStatus.DOWNLOADED;
    }

    public CacheItem findItem(String key) {
        CacheItem item = (key != null ? items.get(key) : null);
        // Returns a fresh blank item for null or unknown keys, so getters never return null:
        // getPath gives "" and getStatus gives READY.
        return (item != null ? item : CacheItem.empty());
    }

    /**
     * Downloads go to "audio_cache" under java.io.tmpdir: Android sets java.io.tmpdir to the
     * app's own cache folder when it starts the app, so no Context is needed, and on a plain JVM
     * (tests) it is the machine's temporary folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the url: the hash of the whole url, then its last path
     * segment with anything but letters, digits, '.', '_' and '-' replaced, e.g. "5e3c1a2b_song.mp3".
     */
    public String createPath(String url) {
        String name = url.split("[?#]", 2)[0];
        // The last segment "a b.mp3" then becomes "a_b.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            // Keeps the last 64 characters, so the extension survives.
            name = name.substring(name.length() - 64);
        }
        // The hash is taken of the whole url, query included, while the readable part keeps only
        // the last segment.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes the other map's entries for urls this map lacks, or holds without a stored file. Where
     * both hold a stored file for a url at different paths, this map's is kept and the other's is
     * deleted, which the delete listener is told of.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(entry.getKey());
            // Theirs wins when this map lacks the url, or has no stored file while theirs has one.
            // In every other case this map's item stays.
            if (mine == null || (!mine.stored && theirs.stored)) {
                // Copied rather than shared, so later changes to one map don't reach the other.
                items.put(entry.getKey(), new CacheItem(theirs));
            } else if (mine.stored && theirs.stored && !mine.path.equals(theirs.path)) {
                // Example: mine is stored at /x/a and theirs at /x/b. /x/b is deleted and the
                // listener gets (url, /x/b, true).
                File file = new File(theirs.path);
                // Counts as deleted when the file was removed or was already gone.
                boolean deleted = file.delete() || !file.exists();
                FileRemovedListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileRemoved(entry.getKey(), theirs.path, deleted);
                }
            }
        }
    }

    /**
     * The map file: one line per url, its key, path, stored flag, status and progress separated by
     * tabs.
     */
    void write(OutputStream out) throws IOException {
        // Only flushed, not closed, which leaves the stream to the caller to close.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (CacheItem item : items.values()) {
            writer.write(item.key + "\t" + item.path + "\t" + item.stored + "\t" + item.status.name() + "\t" + item.progress + "\n");
        }
        writer.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // Limit -1 keeps trailing empty fields, so the count of five is exact.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                // Any line without exactly five fields fails the whole read.
                throw new IOException("not an audio cache map line: " + line);
            }
            CacheItem item = new CacheItem(fields[0]);
            item.path = fields[1];
            // parseBoolean reads anything but "true", in any case, as false.
            item.stored = Boolean.parseBoolean(fields[2]);
            try {
                // Unknown status names and bad numbers both throw IllegalArgumentException
                // (NumberFormatException is a subclass), so one catch covers both.
                item.status = CacheStatus.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("not an audio cache map line: " + line, e);
            }
            // A duplicate url later in the file replaces the earlier line.
            map.items.put(item.key, item);
        }
        return map;
    }
}
