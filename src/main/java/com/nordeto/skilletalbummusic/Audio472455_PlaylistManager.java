/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step is published twice: as a status name in private SharedPreferences, which the
 * static readers query, and as a local broadcast. LOAD reads a file through PlaylistLoader and
 * rejects one older than the maximum age. EXPAND builds a new playlist from the current one plus
 * four string-array resources through PlaylistExpander, and can then save it. SAVE writes the
 * current playlist. The result is held in a static field shared with other callers, while CANCEL
 * is intercepted in onStartCommand on the main thread to mark the running loader and expander
 * cancelled.
 */
package com.nordeto.skilletalbummusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through the static accessors, so it outlives any one
     * service instance; replaced after each successful load or expand.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; it is never reset, so LOAD and EXPAND intents this instance handles
     * afterward take their cancelled branch.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields, rather than locals, so onStartCommand and onDestroy can cancel the current
     * expander or loader from another thread.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Reassigned for each load and again for each save, so it always refers to the most recent
     * file operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status, used for the STATUS extra of broadcasts; setStatus also
     * persists it.
     */
    private volatile PlaylistStatus status;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 tells loadPlaylist to accept a file of any age; without this extra
     * onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.action.LOAD", null, context, Audio472455_PlaylistManager.class);
        intent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, a stale file, a missing file or an I/O error.
     * Cancellation leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(this.loader != null) {
            try {
                // Taken before load so the age is measured from when loading began, not from when
                // it finished.
                long now = System.currentTimeMillis();
                // A missing file surfaces as FileNotFoundException and is caught below as
                // NOT_FOUND, ahead of the general IOException handler.
                this.loader.load(this, filename);
                if(this.loader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if((this.loader.isCancelled()) || (this.loader.hasError())) {
                    return playlist;
                }

                // A non-positive maximum age accepts a playlist of any age
                long age = now - this.loader.timestamp;
                // With maxAgeMillis 86400000 and a file timestamp 90000000 ms before now, age is
                // 90000000 and the result is STALE; a timestamp later than now gives a negative
                // age and is STALE too.
                if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // FRESH is set and AudioService told before onHandleIntent stores the playlist and
                // broadcasts it.
                playlist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch(FileNotFoundException notFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch(IOException ioError) {
                ioError.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preference file and key that setStatus writes, so any component holding a
        // ContextWrapper can read the last status, even after the service has stopped.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if((preferences != null) && (preferences.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }

        return status;
    }

    /**
     * SAVING and EXPANDING count as busy here; LOADING does not.
     */
    static  boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio472455_PlaylistManager.readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static  boolean isExpanding(ContextWrapper wrapper) {
        return Audio472455_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static  boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio472455_PlaylistManager.readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Carries the current status name so receivers can tell which step failed and how; filename
     * and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            errorIntent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            errorIntent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, not in the constructor, because the service's context is only attached by
        // the time onCreate runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a save in progress is not marked cancelled; a
        // read or write in any other status is.
        if((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if((this.builder != null) && ((this.builder.isRunning()) || (this.builder.isPending()))) {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME");
                // A missing extra gives 86400000 ms (one day); 0 or less disables the age check in
                // loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING below.
                if((filename != null) && !("".equals(filename))) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancellation signals, the service flag, the loader state or the
                    // expander state, diverts to CANCELLED_LOADING below, whatever loadPlaylist
                    // returned.
                    if(!this.cancelled) {
                        if((this.loader == null) || (!this.loader.isCancelled())) {
                            if((this.builder == null) || (!this.builder.isCancelled())) {
                                if(playlist != null) {
                                    if(playlist == null) {
                                        return;
                                    }
                                    Intent loadedIntent = new Intent();
                                    loadedIntent.setAction("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The static playlist is replaced before sending, so receivers
                                    // that call getCurrentPlaylist see the new one.
                                    Audio472455_PlaylistManager.currentPlaylist = playlist;
                                    loadedIntent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME", filename);
                                    loadedIntent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                    this.broadcastManager.sendBroadcast(loadedIntent);
                                    return;
                                }

                                // Reached when loadPlaylist returned null without cancellation;
                                // the status it set (NOT_FOUND, STALE or ERROR_LOADING) travels in
                                // the STATUS extra.
                                Intent notLoadedIntent = new Intent();
                                notLoadedIntent.setAction("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                notLoadedIntent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.STATUS", this.status.name());
                                notLoadedIntent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME", filename);
                                this.broadcastManager.sendBroadcast(notLoadedIntent);
                                return;
                            }
                        }
                    }

                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            else if("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load or expand left in the
                // static field.
                Playlist playlist = Audio472455_PlaylistManager.currentPlaylist;
                if(playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // A missing resource-id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set a save is
                    // attempted and savePlaylist then reports ERROR_SAVING.
                    if((!"".equals(filename)) && (intent.getBooleanExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }

                    Playlist expanded = null;
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // The expander takes the id and name here and the description,
                            // category, author and artwork below, so the result keeps the current
                            // playlist's metadata and adds the tracks from the four arrays.
                            this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.builder.description = playlist.description;
                                this.builder.category = playlist.category;
                                this.builder.author = playlist.author;
                                this.builder.artwork = playlist.artwork;
                                expanded = this.builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any playlist it managed to build.
                    if((this.builder != null) && (this.builder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if(expanded != null) {
                        // Order is status, AudioService notification, static playlist replacement,
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio472455_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if(saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }

                        return;
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                    return;
                }

                // No current playlist to expand, so the error carries neither filename nor id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            else if("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; savePlaylist reports ERROR_SAVING if it is null or
                // the filename is null or empty.
                this.savePlaylist(Audio472455_PlaylistManager.currentPlaylist, intent.getStringExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME"));
                return;
            }
            else if("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier intent is still being handled on the worker thread; the CANCEL intent itself is
        // still queued and does nothing in onHandleIntent.
        if((intent != null) && ("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.builder != null) {
                this.builder.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels anything still reading,
            // writing or expanding.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast.
        if((playlist == null) || ((filename == null) || ("".equals(filename)))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist replaces the load-time one, so a CANCEL arriving now
        // targets this save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(this.loader == null) {
            return;
        }

        try {
            // Only IOException is caught; it falls through to the ERROR_SAVING status and error
            // broadcast after the catch.
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(savedIntent);
            return;
        }
        catch(IOException ioError) {
            ioError.printStackTrace();
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus anywhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds later broadcast extras; the preference copy is what readStatus and the
        // other static helpers see.
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences("com.nordeto.skilletalbummusic.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
