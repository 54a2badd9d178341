/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in the
 * instance field and in private shared preferences, so other components can read it through the
 * static helpers without binding to the service. A successful load or expand stores its result in
 * the static currentPlaylist. A later SAVE or EXPAND reads that playlist, so those requests depend
 * on an earlier LOAD, EXPAND or setCurrentPlaylist. A CANCEL intent is acted on at once in
 * onStartCommand, which flags the running loader and expander and stops the service.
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

public class Audio471013_PlaylistManager extends IntentService {
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * It is volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * It is static so it outlives each instance: an IntentService stops when its queue empties,
     * and the next request's new instance still sees the last playlist.
     */
    private static volatile Playlist currentPlaylist;
    
    /**
     * Holds the last value given to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only a CANCEL intent sets this, and nothing resets it. onHandleIntent checks it after
     * loading and before expanding.
     */
    private volatile boolean cancelled;
    
    /**
     * Builds an explicit LOAD intent with max age 0, which loadPlaylist treats as no age limit. A
     * LOAD intent built without that extra gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {
        final Intent intent
                = new Intent(
                        getActionPrefix() + "action.LOAD",
                null, context, Audio471013_PlaylistManager.class);
        intent.putExtra(
                "com.nordeto.skilletalbummusic.PlaylistManager.extra."
                + "FILENAME", filename);
        intent.putExtra(
                "com.nordeto.skilletalbummusic.PlaylistManager.extra."
                + "MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    /**
     * Returns the playlist only when it loaded without error, was not cancelled and is fresh
     * enough, and then also passes it to AudioService.onPlaylistLoaded. Otherwise it returns null
     * and leaves the reason in status: ERROR_LOADING, NOT_FOUND or STALE. A cancelled read leaves
     * status at LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeInMillisecs) {
        PlaylistStatus failStatus;
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long timeBeforeLoading = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    return playlist;
                }
                // Age runs from the loader's stored timestamp to the moment before loading.
                // Example: with a one-day limit of 86400000 and a timestamp two hours earlier, the
                // age is 7200000, so the playlist is FRESH. A negative age counts as stale unless
                // the limit is 0 or less.
                final long playlistAgeInMillisecs
                = timeBeforeLoading - playlistLoader.timestamp;
                if (maxAgeInMillisecs <= 0l
                        || ((playlistAgeInMillisecs >= 0l)
                                && (playlistAgeInMillisecs <= maxAgeInMillisecs))) {
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            } catch (final FileNotFoundException e) {
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failStatus);
        }
        return playlist;
    }
    
    /**
     * Reads the status last committed by setStatus, from any service instance, and returns UNKNOWN
     * when none is stored. valueOf throws IllegalArgumentException for text that is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.nordeto.skilletalbummusic.Audio471013.PlaylistManager",
                MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status
                    = PlaylistStatus.valueOf(
                            prefs.getString("STATUS",
                                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
        
    }
    
    /**
     * Each of these helpers reads preferences afresh. The value may have been left by an instance
     * that has already stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Every action and broadcast name starts with this prefix, so senders and receivers must build
     * names with it.
     */
    public static String getActionPrefix() {
        return "com.nordeto.skilletalbummusic.Audio471013.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }
    
    /**
     * Writes the playlist through a new writer and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException instead sets ERROR_SAVING and
     * sends an error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        if ((playlist == null) || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix()
                    + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nordeto.skilletalbummusic"
                    + ".PlaylistManager.extra.FILENAME",
                    filename);
            broadcastManager.sendBroadcast(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously on the worker thread, so the new status is visible to getStatus
     * as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.nordeto.skilletalbummusic.Audio471013.PlaylistManager",
                MODE_PRIVATE);
        final SharedPreferences.Editor editor;
        if ((prefs != null)
                && (((editor = prefs.edit()) != null))) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }
    
    /**
     * Receivers tell failure kinds apart by the STATUS extra, so callers set the status before
     * calling this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename,
            final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix()
                + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.skilletalbummusic"
                + ".PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            intent.putExtra("com.nordeto.skilletalbummusic"
                    + ".PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.nordeto.skilletalbummusic"
                    + ".PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * broadcastManager must exist before any intent is handled; onCreate runs before the first
     * onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A read or write still running is flagged as cancelled, except while status is SAVING, so a
     * save in progress is left to finish. A running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && ((playlistLoader.isReading() || playlistLoader
                        .isWriting()))) {
            playlistLoader.state
                    = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null)
                && ((playlistExpander.isRunning() || playlistExpander
                        .isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time. An action that matches none of the branches
     * does nothing, and that includes CANCEL once onStartCommand has passed it on.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(
                                "com.nordeto.skilletalbummusic"
                                + ".PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24*60*60*1000 = 86400000 ms, computed as an int
                // and widened to long.
                final long maxAgeInMilliseconds
                        = intent
                                .getLongExtra(
                                        "com.nordeto."
                                        + "skilletalbummusic"
                                        + ".PlaylistManager"
                                        + ".extra.MAX_AGE_MILLISECS",
                                        (24 * 60 * 60 * 1000));
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist
                        = loadPlaylist(filename, maxAgeInMilliseconds);
                // Cancellation is checked after loading, so a CANCEL that arrived during the read
                // wins even over a loaded playlist.
                if ((cancelled)
                        || ((playlistLoader != null) && (playlistLoader
                                .isCancelled())
                                || ((playlistExpander != null) && (playlistExpander
                                        .isCancelled())))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success the playlist becomes currentPlaylist and is announced with its
                // filename and id.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent playlistIntent = new Intent();
                        playlistIntent
                                .setAction(
                                        getActionPrefix()
                                        +
                                        "broadcast.PLAYLIST_LOADED");
                        playlistIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistIntent
                                .putExtra(
                                        "com.nordeto."
                                        + "skilletalbummusic"
                                        + ".PlaylistManager."
                                        + "extra.FILENAME",
                                        filename);
                        playlistIntent
                                .putExtra(
                                        "com.nordeto."
                                        + "skilletalbummusic"
                                        + ".PlaylistManager."
                                        + "extra.PLAYLIST_ID",
                                        playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                    return;
                }
                // This is reached when no playlist came back (stale, not found or failed). The
                // status set in loadPlaylist rides along so receivers know which case it was.
                final Intent noPlaylistIntent = new Intent();
                noPlaylistIntent
                        .setAction(
                                getActionPrefix()
                                +
                                "broadcast.PLAYLIST_NOT_LOADED");
                noPlaylistIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                noPlaylistIntent
                        .putExtra(
                                "com.nordeto.skilletalbummusic"
                                + ".PlaylistManager.extra.STATUS",
                                status.name());
                noPlaylistIntent
                        .putExtra(
                                "com.nordeto.skilletalbummusic"
                                + ".PlaylistManager.extra.FILENAME",
                                filename);
                broadcastManager.sendBroadcast(noPlaylistIntent);
                
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setCurrentPlaylist
                // cannot change the source midway.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistID
                            = sourcePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // The four int extras are string-array resource ids handed to expand, and
                    // each defaults to 0 when absent.
                    final int fileNamesResourceID
                            = intent
                                    .getIntExtra(
                                            "com.nordeto.skilletalbummusic" +
                                                    ".PlaylistManager.extra.FILES_RES_ID",
                                            0);
                    final int titlesResourceID
                            = intent
                                    .getIntExtra(
                                            "com.nordeto.skilletalbummusic" +
                                                    ".PlaylistManager.extra.TITLES_RES_ID",
                                            0);
                    final int descriptionsResourceID
                            = intent
                                    .getIntExtra(
                                            "com.nordeto.skilletalbummusic" +
                                                    ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                            0);
                    final int trackTypesResourceID
                            = intent
                                    .getIntExtra(
                                            "com.nordeto.skilletalbummusic" +
                                                    ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                            0);
                    final String filename
                            = intent
                                    .getStringExtra(
                                            "com.nordeto.skilletalbummusic" +
                                                    ".PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing (null) filename leaves the
                    // flag to the extra, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = (("".equals(filename)) ? false
                                    : intent
                                            .getBooleanExtra(
                                                    "com.nordeto.skilletalbummusic" +
                                                            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                    false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources
                                = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (playlistExpander != null) {
                                // Each id must name a string array; getStringArray throws
                                // Resources.NotFoundException otherwise, and that includes the
                                // default 0.
                                final String[] fileNames
                                        = resources
                                                .getStringArray(fileNamesResourceID);
                                final String[] titles
                                        = resources
                                                .getStringArray(titlesResourceID);
                                final String[] descriptions
                                        = resources
                                                .getStringArray(descriptionsResourceID);
                                final String[] trackTypes
                                        = resources
                                                .getStringArray(trackTypesResourceID);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                expandedPlaylist = playlistExpander
                                        .expand(fileNames, titles, descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    if ((playlistExpander != null) && (playlistExpander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                        return;
                    }
                    // On success AudioService is told first, and then the expanded list replaces
                    // currentPlaylist and is announced by id only.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent playlistIntent
                                    = new Intent();
                            playlistIntent
                                    .setAction(
                                            getActionPrefix()
                                            + "broadcast."
                                            + "PLAYLIST_EXPANDED");
                            playlistIntent
                                    .addCategory(
                                            Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(
                                    "com.nordeto.skilletalbummusic" +
                                            ".PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,
                                    filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    }
                    return;
                }
                // With no current playlist to expand, the error carries neither a filename nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds now; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.nordeto"
                                + ".skilletalbummusic"
                                +
                                ".PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
    
    /**
     * Runs on the main thread for each start request before IntentService queues it, so CANCEL
     * reaches the loader and expander while onHandleIntent is busy. After flagging them it calls
     * stopSelf and still hands the intent to super.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startID) {
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent
                    .getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
            
        }
        
        return super.onStartCommand(intent, flags, startID);
    }
    
}
