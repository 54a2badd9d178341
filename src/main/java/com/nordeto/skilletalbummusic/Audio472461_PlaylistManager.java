/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus, kept both in a field and in private shared preferences, so other components can
 * poll it through the static helpers without binding. A load reads a file through PlaylistLoader,
 * an expand builds a fuller playlist from string-array resources through PlaylistExpander, and a
 * save writes through a loader built from a playlist. Load and expand results become the static
 * current playlist that later expand and save requests read. A cancel request is acted on in
 * onStartCommand on the main thread by flagging the running loader or expander, and onHandleIntent
 * checks those flags after the work returns.
 */
package com.nordeto.skilletalbummusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.skilletalbummusic.Playlist.PlaylistExpander;
import com.nordeto.skilletalbummusic.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; onDestroy reads it on the main thread while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy to
	 * request cancellation, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static so it outlives each service instance; an IntentService stops itself once its queue is
	 * empty, so a playlist carries over between requests only through this field.
	 */
	private static volatile Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread when a cancel intent arrives; the worker checks it after a load and
	 * before an expand starts.
	 */
	private volatile boolean cancelled;
	
	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}
	
	public static String getPrefix() {
		return "com.nordeto.skilletalbummusic.Audio472461.PlaylistManager.";
	}
	
    /**
     * Each action is the prefix plus a suffix, so ACTION_LOAD is
     * "com.nordeto.skilletalbummusic.Audio472461.PlaylistManager.action.LOAD".
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD"; 
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    // Extras use a prefix without the "Audio472461" part
    private static final String EXTRA_PREFIX = "com.nordeto.skilletalbummusic.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Receivers registered with the LocalBroadcastManager in the same process match these actions.
     */
    static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
    /**
     * Drops the trailing dot, giving
     * "com.nordeto.skilletalbummusic.Audio472461.PlaylistManager".
     */
    private static final String SHARED_PREF_NAME = getPrefix().substring(0, getPrefix().length()-1);
    /**
     * The stored value is the name of a PlaylistStatus constant, read back with valueOf.
     */
    static final String SHARED_PREF_KEY_STATUS = "STATUS";  // Stored status of this service

    
	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the freshness check; without this extra
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent= new Intent(Audio472461_PlaylistManager.ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio472461_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

    
	/**
	 * Reads from preferences rather than the field, so any component can call it; gives UNKNOWN
	 * when the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_KEY_STATUS)) {
				String statusName = prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio472461_PlaylistManager.getStatus(cw);
		return ((PlaylistStatus.LOADING == status) 
				|| (PlaylistStatus.EXPANDING == status));
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio472461_PlaylistManager.getStatus(cw);
		return (PlaylistStatus.EXPANDING == status);
	}
	
	/**
	 * Expanding counts as saving because an expand ends with a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio472461_PlaylistManager.getStatus(cw);
		return ((PlaylistStatus.SAVING == status) 
				|| (PlaylistStatus.EXPANDING == status));
	}
	
	/**
	 * The field is written first because broadcastError reads it; commit writes synchronously, so
	 * pollers see the new status before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SHARED_PREF_KEY_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns null on cancellation, load error, stale data or a missing file, with the status
	 * saying which.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		try {
			// Captured before reading so time spent loading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			if (loader.isCancelled() || loader.hasError()) {
				return playlist;
			}
			
			// A maxAge of 0 or less disables the check. With one day, 86,400,000 ms, a file
			// stamped 25 hours ago has age 90,000,000 and is STALE; a negative age, a stamp in the
			// future, is also stale.
			if (maxAge > 0) {
				long age = now - loader.timestamp;
				if ((age < 0) || (age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the playlist before onHandleIntent makes it the current one.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast this service sends goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		String filename;
		String playlistId;
		int filesResId;
		 
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day applies only when the extra is absent.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24*60*60*1000L));
			
			if ((null == filename) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			
			// If the user didn't request cancellation,
			// and neither the loader nor the expander was cancelled,
			// then report the result.
			if ( !cancelled && 
					((loader == null) || !loader.isCancelled()) &&		// Loader not cancelled
					((expander == null) || !expander.isCancelled()) ) {	// Expander not cancelled
				
				// If we succeeded in loading, send a broadcast, and we are finished
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// notify everyone that a new playlist is available
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so a receiver calling getCurrentPlaylist sees
						// the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					return;
				}
				
				// If we are refusing to load, let's notify the GUI
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Lets the receiver tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			}
				
			// Reached when the cancelled flag or the loader or expander cancel state was set
			// during the load.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
			
		} else if (ACTION_EXPAND.equals(action)) {
			boolean postExpandSave = false;
			
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works from the current playlist, so a load or setCurrentPlaylist has to
			// come first.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			
			// The caller supplies all four array resource ids; each defaults to 0 when absent.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test but is then rejected by savePlaylist, which reports
			// ERROR_SAVING.
			if (("".equals(filename) == false) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				postExpandSave = true;
			}
			
			Playlist expandedPlaylist = null;
			// Checking here lets an early cancel skip reading resources and expanding.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					expander = new PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String files[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(trackTypesResId);
						
						// Set parameters that PlaylistExpander might need
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.artwork = playlist.artwork;
						
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			 
			// Was the expansion cancelled? 
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			
			// If we succeeded in expanding, send a broadcast, and we are finished
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService gets the expanded playlist before it replaces the current one.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					// notify everyone that a new expanded playlist is available
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (postExpandSave) {
					// The saved or error broadcast follows the expanded broadcast.
					savePlaylist(expandedPlaylist, filename);
				}
				
				return;
			}
			
			// Expansion produced no playlist. Tell the GUI.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(Audio472461_PlaylistManager.EXTRA_FILENAME);
			// Saves whatever the current playlist holds; a null one ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			return;
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * The only path to SAVED; it rejects a null playlist and a null or empty filename, and
	 * replaces the loader field so a cancel targets the writer.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Notify everyone that the playlist was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on invalid input or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status extra is read from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components seed the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		Audio472461_PlaylistManager.currentPlaylist = newPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; the cancel intent is still queued by super and handled there as a no-op.
		if ( (intent != null) &&
				Audio472461_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;		// Request loader cancellation
			}
			if (expander != null) {
				expander.cancel();		// Request expander cancellation
			}
			stopSelf();

		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Leaves the loader alone while status is SAVING, so a save already underway is not
		// cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& ( loader.isReading()
						|| loader.isWriting()
						) ) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;		// Request loader cancellation
		}
		
		// A pending expander is cancelled too, not only one already running.
		if ( (expander != null) && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();		// Request expander cancellation
		}
		
		super.onDestroy();
	}

	
}
