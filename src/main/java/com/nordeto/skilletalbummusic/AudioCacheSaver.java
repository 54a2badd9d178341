/*
 * Shares newNotification and write with AudioCacheUpdater. onStartCommand enters the foreground
 * before the intent is queued. onHandleIntent looks the map up by name in AudioCacheService,
 * writes it under write's lock, broadcasts the outcome with FILENAME echoed, and leaves the
 * foreground.
 */
package com.nordeto.skilletalbummusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered under FILENAME to the app-private file of that name, then
 * broadcasts SAVED; ERROR when no map is registered or the write fails. Started with
 * startForegroundService, so each start enters the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String FILENAME_EXTRA = "com.nordeto.skilletalbummusic.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on the service's "audio_cache"
     * channel, which AudioCacheService creates before it starts either.
     */
    static Notification newNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /**
     * Synchronized, so the saver and the updater never write one file at the same time.
     */
    static synchronized void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents, so the file ends up holding only this map's
        // lines.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done in onStartCommand on the main thread, because a service started with
        // startForegroundService must call startForeground soon after it starts; the handling
        // itself runs later on the worker thread.
        startForeground(R.id.audio_download_notification, newNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            String result = "ERROR";
            // A null name or an unregistered map reports ERROR without touching any file.
            if (map != null) {
                try {
                    write(this, fileName, map);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcastIntent = new Intent("com.nordeto.skilletalbummusic.AudioCacheSaver.broadcast." + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
        // Also reached for a null intent; true removes the notification.
        stopForeground(true);
    }
}
