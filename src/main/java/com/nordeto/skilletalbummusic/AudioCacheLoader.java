/*
 * Handles one intent at a time on the IntentService worker thread. read is also used by
 * AudioCacheUpdater when no map is registered. onHandleIntent starts from ERROR and moves to
 * LOADED or FILE_NOT_FOUND; that word ends the broadcast action.
 */
package com.nordeto.skilletalbummusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private audio cache map file named by FILENAME, registers the map under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND when the file is
 * missing, ERROR when it can't be read. Each broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String FILENAME_EXTRA = "com.nordeto.skilletalbummusic.extra.FILENAME";
    private static final String MERGE_AND_DELETE_EXTRA = "com.nordeto.skilletalbummusic.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which callers handle
        // apart from other IOExceptions.
        InputStream in = context.openFileInput(fileName);
        try {
            return AudioCacheMap.read(in);
        } finally {
            // Closed even when parsing throws.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            String result = "ERROR";
            // A null or empty name skips the read and reports ERROR.
            if (fileName != null && fileName.length() > 0) {
                try {
                    // Registers only after the whole file has parsed, so a malformed line leaves
                    // nothing registered.
                    AudioCacheService.registerCache(fileName, read(this, fileName));
                    result = "LOADED";
                } catch (FileNotFoundException e) {
                    result = "FILE_NOT_FOUND";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // For example
            // "com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
            Intent broadcastIntent = new Intent("com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast." + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
            // Defaults to false when the request had none, so the receiver always gets the flag.
            broadcastIntent.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
