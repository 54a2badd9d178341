/*
 * Keeps an in-memory map of cached audio items for one named map file at a time, starts the
 * download, load, save and update worker services, and turns their local broadcasts into its own
 * AudioCache broadcasts and item status changes. Callers reach it through the binder or through
 * start commands: enqueueDownload, removeCachedFile and setCurrentFile change the current map, and
 * the four receiver classes registered in onCreate process the results the workers send back. Maps
 * are handed between components through a static registry keyed by file name. Repeat load and save
 * requests for the same name are held back by the loadingFileName and savingFileName fields. A
 * change timestamp newer than the last save timestamp triggers a save when the active download
 * count reaches zero and again in onDestroy.
 */
package com.nordeto.skilletalbummusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.nordeto.skilletalbummusic.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods are the CacheController operations. The ones that read or change the
 * map check currentCache first, because onDestroy sets it to null. onCreate must run before any of
 * them broadcasts, since it creates broadcastManager.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Created in onCreate. Every broadcast this service sends and every receiver it registers goes
     * through this process-local manager, so none of the AudioCache broadcasts leave the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the map file that currentCache belongs to, empty until setCurrentFile picks one.
     * Downloads carry it as AUDIO_CACHE_FILENAME so their results can be matched to the right map,
     * and SAVE_CACHE and LOAD_CACHE fall back to it when no name is given.
     */
    private String currentFileName = "";
    /**
     * Name of a map file to load once the save in progress ends. The saver receiver loads it after
     * SAVED, CANCELLED or ERROR and then clears it, and loadFile clears it when it starts that
     * load itself.
     */
    private String pendingFileName = "";

    /**
     * Time in milliseconds of the last SAVED confirmation for savingFileName; hasChanged compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Time of the last item status change, load or merge, set by internalStatusListener and the
     * loader receiver. A value above lastSaveTime means the map holds unsaved changes.
     */
    private long lastChangeTime;

    /**
     * Name of the map file a saver is currently writing, or empty. While it is set, startSaver
     * refuses a second save of the same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the map file a loader is currently reading, or empty. loadFile skips a repeat
     * request for it, and CANCELLED, FILE_NOT_FOUND and ERROR results of normal loads are acted on
     * only for this name.
     */
    private String loadingFileName;

    /**
     * Receivers for worker broadcasts, created and registered in onCreate and unregistered and set
     * to null in onDestroy. Each is therefore registered at most once per service instance.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Static registry of maps by file name, readable by any code in the process through getCache.
     * It is a ConcurrentHashMap so lookups from other threads see complete entries. It is created
     * by the first registerCache call with a non-empty key and outlives any single service
     * instance.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Registers cache under key, or removes the entry when cache is null; a null or empty key is
     * ignored. For example, registerCache("a.map", null) drops the entry for that name, which the
     * loader receiver does after merging that file into the current map.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if(key != null && key.length() > 0) {
            if(AudioCacheService.cacheRegistry == null) {
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(AudioCacheService.cacheRegistry != null) {
                if(cache != null) {
                    AudioCacheService.cacheRegistry.put(key, cache);
                }
                else {
                    AudioCacheService.cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns the map registered under key. It returns null when the key is null or empty, when
     * nothing was ever registered, or when no entry exists. switchFile treats a null result as a
     * file that still has to be loaded.
     */
    public static AudioCacheMap getCache(String key) {
        if(key != null && key.length() > 0) {
            if(AudioCacheService.cacheRegistry != null) {
                return AudioCacheService.cacheRegistry.get(key);
            }
        }
        return null;
    }

    /**
     * Number of downloads this service counts for its foreground notification. It goes up by one
     * per started download and down on each final result that belongs to this service. At zero it
     * is clamped to 0, any unsaved changes are saved and the notification is removed.
     */
    private int activeDownloads;

    /**
     * URLs with a download in flight. addDownloading creates the set lazily, and it is set back to
     * null whenever it empties, so isDownloading must handle a null set. enqueueDownload uses it
     * to ignore duplicate requests.
     */
    private Set<String> downloadingFiles;

    /**
     * Used to replace the foreground notification with progress updates under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so every progress update changes this one
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Called after the STATUS_CHANGE broadcast for every status change, but only when non-null.
     */
    private CacheController.StatusListener externalStatusListener;

    /**
     * Attached to whichever map is current, in onCreate, switchFile and the loader receiver. Each
     * item status change first stamps lastChangeTime, which is what makes hasChanged true. It then
     * announces the key and the status name as a STATUS_CHANGE broadcast.
     */
    private CacheController.StatusListener internalStatusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nordeto.skilletalbummusic.extra.STATUS", status.name());
            intent.putExtra("com.nordeto.skilletalbummusic.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Given to every map this service creates or adopts. A file removal reported by the map
     * becomes a DELETED broadcast when the file was deleted. When it was not, it becomes an ERROR
     * broadcast carrying the unable_to_delete_file message with the path.
     */
    private AudioCacheMap.FileRemovedListener cacheDeleteListener = new AudioCacheMap.FileRemovedListener() {
        @Override
        public void onFileRemoved(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastFileError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as an empty map with only the delete listener; onCreate attaches the status listener.
     * switchFile and merges in the loader receiver replace it, and onDestroy sets it to null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(cacheDeleteListener);

    /**
     * Starts a save of the current map under currentFileName only when it holds unsaved changes.
     * It runs when the active download count reaches zero and from onDestroy. With an empty
     * currentFileName, startSaver does nothing, so changes made before a file is chosen are not
     * written.
     */
    private void saveIfChanged()
    {
        if(hasChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Persists a notfound_ flag for fileName in the private AudioCacheService preferences, written
     * in the background by apply. mergeFile reads the same key and skips any file flagged this
     * way. Null or empty names are ignored.
     */
    private static void markNotFound(Context ctx, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read fileName in MERGE_AND_DELETE mode; the loader receiver later
     * merges it into the current map, deletes the file and flags it. Nothing happens for an empty
     * name, the current file, or a name already flagged by markNotFound, and fileName must not be
     * null. loadingFileName is not set here, so a merge neither blocks nor is blocked by a normal
     * load.
     */
    public final void mergeFile(String fileName)
    {
        if(fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if(!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.FILENAME", fileName);
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Builds the ongoing, alert-once download notification on the audio_cache channel created in
     * onCreate, only on first use. Callers set the content text, and optionally progress, before
     * each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under fileName, which may differ from currentFileName; SAVE_CACHE
     * passes a caller-supplied name here.
     */
    private void saveFile(final String fileName)
    {
        startSaver(fileName, currentCache);
    }

    /**
     * Publishes cache in the registry under fileName, since the saver intent carries only the
     * name, then starts AudioCacheSaver as a foreground service. Null or empty names and a null
     * map are ignored. A second request for the name already being saved returns early until a
     * SAVED, CANCELLED or ERROR broadcast clears savingFileName.
     */
    private void startSaver(final String fileName, final AudioCacheMap cache)
    {
        if(fileName != null && fileName.length() > 0) {
            if(cache != null) {
                if (fileName.equals(savingFileName)) {
                    return;
                }
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(fileName, cache);
                intent.putExtra("com.nordeto.skilletalbummusic.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, acting only on a result for savingFileName. Each of the
     * three outcomes clears savingFileName and then starts any pending load. Only SAVED updates
     * lastSaveTime, so after a cancelled or failed save hasChanged stays true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.skilletalbummusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // audio cache map file saved
                final String fileName = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Stamping the time when the write is confirmed is what makes hasChanged
                    // return false.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.nordeto.skilletalbummusic.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    // The pending name is loaded before it is cleared here; loadFile also clears
                    // it when the names match.
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.nordeto.skilletalbummusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // audio cache map file save cancelled
                final String fileName = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.nordeto.skilletalbummusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error saving audio cache map file
                final String fileName = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A failed save is reported through the generic error broadcast, without the
                    // file name.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for key unless that same name is already loading; the result arrives
     * as a broadcast in AudioCacheLoaderReceiver. Null or empty keys are ignored. A load is
     * started with startService, while a save is started as a foreground service.
     */
    final void loadFile(String key)
    {
        if(key != null && key.length() > 0) {
            if(key.equals(loadingFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.nordeto.skilletalbummusic.extra.FILENAME", key);
            // Set before the service starts, so a repeat call for the same key returns at the
            // check above.
            loadingFileName = key;
            startService(intent);
            if(key.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads requested by mergeFile carry the MERGE_AND_DELETE
     * flag, which chooses between folding a file into the current map and making a loaded file the
     * current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // audio cache map file loaded
                final String fileName = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FILENAME");
                if(intent.getBooleanExtra("com.nordeto.skilletalbummusic.extra.MERGE_AND_DELETE", false)) {
                    // special mode: merge the loaded cache with the current one, then delete the file and flag it as not found
                    if(fileName != null && fileName.length() > 0) {
                        if(!fileName.equals(AudioCacheService.this.currentFileName)) {
                            // Looks up the map registered under fileName. If no map is registered,
                            // the merge, deletion and flagging below are all skipped.
                            AudioCacheMap cache = getCache(fileName);
                            if(cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = AudioCacheService.this.cacheDeleteListener;
                                    cache.statusListener = AudioCacheService.this.internalStatusListener;
                                    if (cache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                        // The loaded map takes in the current map through
                                        // mergeFrom. It then replaces currentCache and is
                                        // registered under currentFileName, so the combined items
                                        // belong to the current file from here on.
                                        cache.mergeFrom(AudioCacheService.this.currentCache);
                                    }
                                    AudioCacheService.this.currentCache = cache;
                                    registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
                                }
                                // delete the resulting map file, and flag it as not found
                                File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if(cacheFile.exists()) {
                                    // The deletion runs in the background and its result is
                                    // ignored. The file is flagged as not found whether or not
                                    // deleting succeeds or the file existed, so mergeFile never
                                    // tries it again.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    }).execute(cacheFilePath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                // Drops the registry entry for the merged file, so only the
                                // current name maps to the combined data.
                                registerCache(fileName, null);
                                // Marks the combined map as changed so the next saveIfChanged
                                // writes it under the current name.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                            }
                        }
                    }
                }
                else {
                    // A normal load result is applied only if its file is still the current one.
                    // setCurrentFile may have switched to another name while the load was running.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(AudioCacheService.this.currentFileName)) {
                        // With saveLast true, when the map registered under the name differs from
                        // currentCache, the registered map takes in the current one through
                        // mergeFrom and becomes current. Items recorded in the interim are then
                        // carried over into the loaded map.
                        AudioCacheService.this.switchFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Cleared last, after the LOADED broadcast, so the name counts as loading
                        // until its map is in place.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // audio cache map file load cancelled
                final String fileName = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FILENAME");
                // A cancel for any name other than loadingFileName is ignored.
                if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // audio cache map file not found
                final String fileName = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FILENAME");
                if(intent.getBooleanExtra("com.nordeto.skilletalbummusic.extra.MERGE_AND_DELETE", false)) {
                    // special mode: flag file name as not found so attempts aren't made to merge it again later
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    // On a normal load, a missing file is reported as a generic error without a
                    // file name. Clearing loadingFileName allows a later load of that name.
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // error loading audio cache map file
                final String fileName = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FILENAME");
                // Errors from merge-mode loads are dropped without setting the not-found flag, so
                // mergeFile may try that file again later.
                if (!intent.getBooleanExtra("com.nordeto.skilletalbummusic.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Makes key the current file. If the registry has no map for key, a fresh empty map becomes
     * current, is registered under key and is filled by a load, and the previous map is not
     * merged. Otherwise the registered map is adopted and given this service's listeners. When
     * saveLast is true and it is a different object, it first takes in the previous map through
     * mergeFrom.
     */
    private void switchFile(String key, boolean saveLast)
    {
        AudioCacheMap cache = getCache(key);
        if(cache == null) {
            currentCache = new AudioCacheMap(cacheDeleteListener);
            currentCache.statusListener = internalStatusListener;
            AudioCacheService.registerCache(key, currentCache);
            // loadFile returns early if this name is already loading, so reaching here from the
            // loader result cannot start a second load of the same file.
            loadFile(key);
        }
        else {
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = internalStatusListener;
            if(saveLast && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = key;
    }

    // true when the cache changed after the last save
    private boolean hasChanged() {
        // For example, a status change at 5000 ms after a save confirmed at 4000 ms gives true. A
        // SAVED at 6000 ms makes it false until the next change.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * This and the next two setters forward a progress value, status or stored flag for one key to
     * the current map. Each is a no-op after onDestroy has cleared the map.
     */
    public final void setProgress2(String key, int progress) {
        if(currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheStatus status) {
        if(currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setStored(String key, boolean stored) {
        if(currentCache != null) {
            currentCache.setStored(key, stored);
        }
    }

    /**
     * Downloads url without overwriting a cached copy and without autoplay, returning the
     * enqueueDownload result.
     */
    public final boolean downloadFile(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Starts a download of url into the current map's directory, or reports the copy already on
     * disk. Returns true when the URL is already downloading, when it is cached with its file
     * present (after setting READY and sending ALREADY_IN_CACHE), or when a download was started.
     * Returns false for a null map, a null or empty URL, or no network. A cached item whose file
     * is missing, or any item when overwrite is true, gets a fresh download.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if(isDownloading(url)) return true;

        if(currentCache != null) {
            if (url != null && url.length() > 0) {
                if(!overwrite && currentCache.isCached(url)) {
                    String path = currentCache.getPath(url);
                    File file = new File(path);
                    if(file.exists()) {
                        currentCache.setStatus(url, CacheStatus.READY);
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.nordeto.skilletalbummusic.extra.FROM_URI", url);
                        cachedIntent.putExtra("com.nordeto.skilletalbummusic.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(cachedIntent);
                        return true;
                    }
                }
                // Requests made while offline return false without changing the map, so no QUEUED
                // status is left behind.
                if(NetworkUtils.isOnline()) {
                    currentCache.setStatus(url, CacheStatus.QUEUED);
                    String path = null;
                    // make sure output folder exists
                    new File(currentCache.getDirectory()).mkdirs();
                    // create output path for download
                    path = currentCache.createPath(url);
                    currentCache.setPath(url, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.FROM_URI", url);
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.TO_PATH", currentCache.getPath(url));
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver reads this name from the downloader's broadcasts. It
                    // uses the name to tell results for the current map from results for a map
                    // file that was switched away from in the meantime.
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.nordeto.skilletalbummusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.OVERWRITE", false);
                    ArrayList<String> mimetypes = new ArrayList<String>();
                    // text/html is listed as a response type the downloader should refuse for this
                    // audio download.
                    mimetypes.add("text/html");
                    intent.putStringArrayListExtra("com.nordeto.skilletalbummusic.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                    // The counter rises before startForeground, and each download start posts the
                    // notification with empty text under the same id. The receivers lower the
                    // counter and remove the notification at zero. For example, two enqueued
                    // downloads give a count of 2, and the notification stays until both have
                    // reported a final result.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Recording the URL makes a repeat enqueueDownload for it return true at the
                    // first check, without starting another download.
                    addDownloading(url);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends a CANCEL request to FileDownloader only when the item is QUEUED or DOWNLOADING; other
     * states, a null map and empty URLs are ignored. Nothing changes locally here. The status
     * becomes CANCELLED and the counters drop only when FileDownloaderReceiver gets a CANCELLED
     * broadcast.
     */
    public final void cancelDownload(String url) {
        // ask FileDownloader to cancel the download if the item is queued or downloading
        if (currentCache != null) {
            if (url != null && url.length() > 0) {
                CacheStatus status = currentCache.getStatus(url);
                if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                    Context context = this.getApplicationContext();
                    Intent intent = new Intent("com.nordeto.skilletalbummusic.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.FROM_URI", url);
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.nordeto.skilletalbummusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes the stored file for a cached url. Returns true whenever the map lists the URL as
     * cached, even if there is no path or the deletion later fails. Returns false for a null map,
     * a null or empty URL, or an uncached item. The background callback reports success as DELETED
     * and failure as ERROR.
     */
    public final boolean removeCachedFile(final String url) {

        if (currentCache != null && url != null && url.length() > 0) {
            if (currentCache.isCached(url)) {
                final String path = currentCache.getPath(url);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback reads the currentCache field when it runs, so it updates
                        // whichever map is current at that point.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    // The service may have been destroyed, and its map let go,
                                    // while the file was being deleted.
                                    if (currentCache != null) {
                                        currentCache.setStored(url, false);
                                        currentCache.setStatus(url, CacheStatus.READY);
                                    }
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        // fail-safe: mark item as not stored if it doesn't exist on the drive already
                        currentCache.setStored(url, false);
                        currentCache.setStatus(url, CacheStatus.READY);
                    }
                }
                // Also reached when the stored path is empty, in which case nothing is deleted or
                // changed.
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the current map's item for key, or CacheItem.empty() once the map has been cleared.
     */
    public final CacheItem getItem(String key) {
        if(currentCache != null) {
            return currentCache.findItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String url) {
        if(currentCache != null) {
            return currentCache.isDownloaded(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if(currentCache != null) {
            return currentCache.isCached(url);
        }
        return false;
    }

    /**
     * Returns "" instead of null once the map has been cleared.
     */
    public final String getPath(String key) {
        if(currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    /**
     * Switches the current map file to key; key must not be null, an empty key is ignored and the
     * current name is a no-op. The first time a name is chosen, the collected map is offered for
     * merging with saveLast true. After that, the old map is registered and saved under the old
     * name before switching with saveLast false, so its items stay in the old file. For example,
     * going from a.map to b.map starts a save of a.map, then adopts or loads b.map.
     */
    public final void setCurrentFile(String key) {
        if(key.length() > 0) {
            if(currentCache != null) {
                if (key.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchFile(key, true);
                    return;
                }
                registerCache(currentFileName, currentCache);
                saveFile(currentFileName);
            }
            // When currentCache is null the old map cannot be saved, so the switch happens
            // directly.
            switchFile(key, false);
        }
    }

    /**
     * Announces that fileName has been loaded as the current map or merged into it.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.skilletalbummusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a load or a save of fileName was cancelled; both the saver and loader
     * receivers send it.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.skilletalbummusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra, used when a save or load fails. It differs
     * from broadcastFileError by carrying no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.skilletalbummusic.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast naming the item and carrying a readable message, used when a file cannot be
     * deleted.
     */
    final void broadcastFileError(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.skilletalbummusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.nordeto.skilletalbummusic.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with its source URL and local path. It is sent both for the
     * current map and after another map file was updated.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.skilletalbummusic.extra.FROM_URI", url);
        intent.putExtra("com.nordeto.skilletalbummusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a deleted file; used by removeCachedFile and by the map's own removal listener.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.skilletalbummusic.extra.FROM_URI", url);
        intent.putExtra("com.nordeto.skilletalbummusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Adds url to the in-flight set, creating the set when the last removal left it null. An
     * ArraySet ignores duplicates, so the DOWNLOADING broadcast re-adding an enqueued URL does not
     * count it twice.
     */
    private void addDownloading(String url) {
        if(downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(url);
    }

    /**
     * Handles FileDownloader broadcasts, each carrying the map file name its download was started
     * for. A result is applied to the current map when that name matches currentFileName or when
     * the current map's isDownloaded reports the URL. Each intent has one action, so only one of
     * the blocks below runs even though they are separate if statements.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String forFile = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without a file name gives false, so such results depend on the
            // isDownloaded check alone.
            boolean isCurrentCache = (forFile != null && forFile.equals(currentFileName));

            if ("com.nordeto.skilletalbummusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // file is being downloaded to local cache
                final String from = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(from)) {
                        final String to = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.TO_PATH");
                        currentCache.setStatus(from, CacheStatus.DOWNLOADING);
                        addDownloading(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.nordeto.skilletalbummusic.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.nordeto.skilletalbummusic.extra.TO_PATH", to);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.nordeto.skilletalbummusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file has been downloaded to local cache
                final String from = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(from)) {
                        final String to = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.TO_PATH");
                        currentCache.setStored(from, true);
                        currentCache.setStatus(from, CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when the original request asked
                        // for autoplay. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.nordeto.skilletalbummusic.extra.AUTOPLAY", false)) {
                            PendingIntent intentToSend = intent.getParcelableExtra("com.nordeto.skilletalbummusic.extra.AUTOPLAY_INTENT");
                            if (intentToSend != null) {
                                try {
                                    intentToSend.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the pending intent is no longer valid
                                }
                            }
                        }
                        // This must be worked out before the URL is removed from downloadingFiles
                        // below, because isDownloading reads that set. Computed afterwards, it
                        // would be false for a download from another map file, and the counter
                        // would not drop.
                        boolean isOurs = isCurrentCache || isDownloading(from);
                        // remove from downloading list
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(from);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from, to);
                        // Only downloads this service counts lower activeDownloads. For example,
                        // with a count of 1, the last download finishing drops it to 0, which
                        // starts a save of unsaved changes and removes the foreground
                        // notification. A count that would go below 0 is clamped back to 0.
                        if (isOurs) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above ran. Because the download was started
                    // for another map file, AudioCacheUpdater is started as a foreground service
                    // with the downloader's extras plus the file name, key and path, to record the
                    // item as downloaded in that file. Its result comes back to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        // the download belongs to another cache map file, so have that file updated
                        final String to = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.TO_PATH");
                        if (forFile != null && forFile.length() > 0) {
                            if (from != null && from.length() > 0) {
                                if (to != null && to.length() > 0) {
                                    Context ctx = AudioCacheService.this.getApplicationContext();
                                    Intent updateIntent = new Intent("com.nordeto.skilletalbummusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, ctx, AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copying the original extras carries AUTOPLAY and
                                        // AUTOPLAY_INTENT along; AudioCacheUpdaterReceiver looks
                                        // for both in the updater's SAVED broadcast.
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.nordeto.skilletalbummusic.extra.AUDIO_CACHE_FILENAME", forFile);
                                    updateIntent.putExtra("com.nordeto.skilletalbummusic.extra.KEY", from);
                                    updateIntent.putExtra("com.nordeto.skilletalbummusic.extra.PATH", to);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.nordeto.skilletalbummusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // handle download progress
                final String from = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(from)) {
                        // Missing byte counts default to 0.
                        long downloaded = intent.getLongExtra("com.nordeto.skilletalbummusic.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.nordeto.skilletalbummusic.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.TO_PATH");
                        // update UI notification
                        String name = "";
                        // The notification text is the last path segment of TO_PATH, split on '/'
                        // or, failing that, on a backslash. For example, /files/audio/track1.mp3
                        // gives track1.mp3, and a path with neither separator is shown whole.
                        if(to != null) {
                            int seppos = to.lastIndexOf('/');
                            if (seppos < 0) seppos = to.lastIndexOf('\\');
                            if (seppos >= 0) {
                                name = to.substring(seppos + 1);
                            }
                            else {
                                name = to;
                            }
                        }
                        // Progress is passed as the maximum and then the current value, both cast
                        // to int. Notifying under the foreground id replaces the notification
                        // posted by startForeground instead of adding a second one.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)total, (int)downloaded, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.nordeto.skilletalbummusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // handle download cancelled
                final String from = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(from)) {
                        // Unlike DOWNLOADED and ERROR, a cancel only updates status and counters
                        // here; no AudioCache broadcast is sent.
                        currentCache.setStatus(from, CacheStatus.CANCELLED);
                        // Computed before the URL leaves the set, for the same reason as in the
                        // DOWNLOADED block.
                        boolean isOurs = isCurrentCache || isDownloading(from);
                        // remove from downloading set
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(from);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        if (isOurs) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.nordeto.skilletalbummusic.FileDownloader.broadcast.ERROR".equals(action)) {
                // handle download error
                final String from = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || currentCache.isDownloaded(from)) {
                        currentCache.setStatus(from, CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the URL as FILE; without
                        // one, the generic error broadcast is sent.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.nordeto.skilletalbummusic.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.nordeto.skilletalbummusic.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.nordeto.skilletalbummusic.extra.FILE", from);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean isOurs = isCurrentCache || isDownloading(from);
                        // remove from downloading set
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(from);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        if (isOurs) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another map file. A result
     * lowers activeDownloads only if the key is still in downloadingFiles, meaning
     * FileDownloaderReceiver has not counted it down, so each download is counted down at most
     * once. SAVED always announces the download; CANCELLED and ERROR only do the bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.nordeto.skilletalbummusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // other cache map file updated with the downloaded item
                final String key = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.PATH");
                    // Sends the autoplay PendingIntent once the other map file has been updated,
                    // when the SAVED broadcast asks for autoplay. A cancelled PendingIntent is
                    // ignored.
                    if(intent.getBooleanExtra("com.nordeto.skilletalbummusic.extra.AUTOPLAY", false)) {
                        PendingIntent intentToSend = intent.getParcelableExtra("com.nordeto.skilletalbummusic.extra.AUTOPLAY_INTENT");
                        if(intentToSend != null) {
                            try {
                                intentToSend.send();
                            }
                            catch(PendingIntent.CanceledException e) {
                                // the pending intent is no longer valid
                            }
                        }
                    }
                    if(isDownloading(key)) {
                        // remove from downloading list
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        // broadcast downloaded event
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled update only frees the download's slot in the set and the counter; no
            // AudioCache broadcast is sent.
            if ("com.nordeto.skilletalbummusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // file update cancelled
                final String key = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    if(isDownloading(key)) {
                        // remove from downloading list
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Same bookkeeping as CANCELLED; the failure itself is not broadcast.
            if ("com.nordeto.skilletalbummusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // file update failed
                final String key = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    if(isDownloading(key)) {
                        // remove from downloading list
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null set, which is how an empty set is stored, and for a null key.
     */
    final boolean isDownloading(String key) {
        return (downloadingFiles != null && key != null && downloadingFiles.contains(key));
    }

    /**
     * Creates the broadcast manager and, on Android O and later, the low-importance audio_cache
     * notification channel that getNotificationBuilder posts to. It then makes sure a real map is
     * current and registers the four receivers. Each receiver is created only if its field is
     * null, and the saving and loading names are reset when their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration, so download progress
            // stays silent.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the static AudioCacheMap.EMPTY instance with a map of its own,
        // so the listener attached next never lands on EMPTY.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(cacheDeleteListener);
        }
        // The field initializer attaches only the delete listener, so status tracking and change
        // stamping start here.
        currentCache.statusListener = internalStatusListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.skilletalbummusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.skilletalbummusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.skilletalbummusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.skilletalbummusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.skilletalbummusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.skilletalbummusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordeto.skilletalbummusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordeto.skilletalbummusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.skilletalbummusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordeto.skilletalbummusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordeto.skilletalbummusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Dispatches start requests by action; the intent and its action must not be null. SAVE_CACHE
     * and LOAD_CACHE fall back to currentFileName when no name is given, and SAVE_CACHE with
     * ONLY_IF_CHANGED saves only when hasChanged is true. DOWNLOAD and DELETE pass their extras to
     * enqueueDownload and removeCachedFile. START and SET_ITEM only start the service.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.nordeto.skilletalbummusic.AudioCache.action.START"))
        {

        }
        else if(action.equals("com.nordeto.skilletalbummusic.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FILENAME");
            // With no name given and no current file, fileName stays null or empty and startSaver
            // ignores it.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.nordeto.skilletalbummusic.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasChanged()) {
                saveFile(fileName);
            }
        }
        else if(action.equals("com.nordeto.skilletalbummusic.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        else if(action.equals("com.nordeto.skilletalbummusic.AudioCache.action.SET_ITEM")) {

        }
        else if(action.equals("com.nordeto.skilletalbummusic.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.nordeto.skilletalbummusic.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.nordeto.skilletalbummusic.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.skilletalbummusic.extra.AUTOPLAY_INTENT");
            // The enqueueDownload result is discarded, so offline or invalid requests silently do
            // nothing.
            enqueueDownload(fromUri, overwrite, autoPlay, autoplayIntent);
        }
        else if(action.equals("com.nordeto.skilletalbummusic.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.nordeto.skilletalbummusic.extra.FROM_URI");
            removeCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers first, so no late worker broadcast touches the map while it is
     * released. It then starts a final save if there are unsaved changes, and finally detaches the
     * listeners and drops the map. savingFileName is cleared along with the saver receiver, so an
     * earlier save of the same name does not block this final one.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save audio cache map before discarding
        saveIfChanged();
        if(currentCache != null) {
            // startSaver left the map in the static registry, so detaching the listeners stops it
            // from calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
