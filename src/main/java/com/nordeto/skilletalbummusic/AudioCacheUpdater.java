/*
 * Adds one downloaded url to a map file that the running service isn't using, so the record
 * reaches that file without switching maps. The map source is chosen in three steps, and the entry
 * is written with AudioCacheSaver.write under the saver's lock. The outcome is broadcast with all
 * of the request's extras copied. Foreground handling and the notification are the saver's.
 */
package com.nordeto.skilletalbummusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.skilletalbummusic.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded and stored at PATH in the audio cache map file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and saves that file. The map
 * registered under that name is the one changed, else the file's, else a new one. SAVED carries
 * the intent's extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR carries them too.
 * Started with startForegroundService, so each start enters the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.nordeto.skilletalbummusic.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.newNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and a null intent send no broadcast but still leave the foreground.
        if (intent != null && "com.nordeto.skilletalbummusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            String result = "ERROR";
            // PATH may be missing; setPath then stores "" and the entry doesn't count as cached.
            if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0) {
                try {
                    // A registered map is changed in place, so whoever holds it sees the entry
                    // too.
                    AudioCacheMap map = AudioCacheService.getCache(fileName);
                    if (map == null) {
                        try {
                            // A file that exists but can't be parsed throws IOException, which
                            // ends in ERROR without writing.
                            map = AudioCacheLoader.read(this, fileName);
                        } catch (FileNotFoundException e) {
                            map = new AudioCacheMap(null);
                        }
                    }
                    map.setPath(key, path);
                    map.setStored(key, true);
                    // The status is set last, so a status listener on a registered map sees the
                    // path and stored flag already in place.
                    map.setStatus(key, CacheStatus.DOWNLOADED);
                    AudioCacheSaver.write(this, fileName, map);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcastIntent = new Intent("com.nordeto.skilletalbummusic.AudioCacheUpdater.broadcast." + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every extra of the request is copied, including any the updater itself ignores.
            broadcastIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
        stopForeground(true);
    }
}
