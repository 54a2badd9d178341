/*
 * Runs playlist work queued by intents one at a time on the IntentService worker thread: LOAD
 * reads a playlist file with an optional age check, EXPAND rebuilds the current playlist from four
 * string-array resources and may then save it, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in the instance field and in private SharedPreferences,
 * so the static helpers such as readStatus and isExpanding can query progress from any
 * ContextWrapper without a reference to the service. Results go out as local broadcasts whose
 * actions share ACTION_PREFIX. The last loaded or expanded playlist is kept in a static field
 * shared by every instance. A CANCEL intent is acted on in onStartCommand on the main thread,
 * where it flags the running loader and expander instead of waiting in the queue.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio472452_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.nordeto.skilletalbummusic.Audio472452.PlaylistManager.";
	private static final String SHARED_PREFS_NAME = "com.nordeto.skilletalbummusic.Audio472452.PlaylistManager";
	private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

	private static final String ACTION_LOAD 	= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED 		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED 	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED 		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR 				= ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME 				= "com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID 			= "com.nordeto.skilletalbummusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID 			= "com.nordeto.skilletalbummusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 		= "com.nordeto.skilletalbummusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.nordeto.skilletalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.nordeto.skilletalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS 				= "com.nordeto.skilletalbummusic.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECONDS 	= "com.nordeto.skilletalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.nordeto.skilletalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a LOAD intent lacks the max-age extra: 86400000 ms is 24 × 60 × 60 × 1000,
	 * one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

	/**
	 * Mirrors the last value written by updateStatus; broadcastError and the NOT_LOADED broadcast
	 * copy it into EXTRA_STATUS, and onDestroy reads it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; set by setCurrentPlaylist, a successful
	 * load and a successful expansion, and read as the input of EXPAND and SAVE.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work in flight.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/*
	 * LOADING helper methods.
	 */

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, or when the file is stale, not found or
	 * unreadable. The status records which, except that a cancelled loader writes nothing here and
	 * the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist oRet = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// nNow is read before the load, so the measured age does not include the time the
				// read itself takes.
				long nNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A failed load writes ERROR_LOADING here, and the next check then skips
				// conversion, so the result stays null.
				if (playlistStore.hasError()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
					long nAge = nNow - playlistStore.timestamp;
					// With a max age of 86400000 and a timestamp 90000000 ms old, nAge exceeds the
					// limit and the file is STALE; a timestamp in the future gives a negative age
					// and is STALE too.
					if (maxAgeInMilliseconds > 0 && (nAge < 0L || nAge > maxAgeInMilliseconds)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						oRet = playlistStore.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(oRet);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return oRet;
	}

	/*
	 * Status methods.
	 */

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus oRet = PlaylistStatus.UNKNOWN;
		SharedPreferences oPrefs = contextWrapper.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored status, as before the first updateStatus, the result is UNKNOWN;
		// otherwise valueOf maps back the name() that updateStatus wrote.
		if (oPrefs != null && oPrefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
			String oStatus = oPrefs.getString(PREF_PLAYLIST_MANAGER_STATUS,
					PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(oStatus);
		}
		return oRet;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*
	 * Regular static methods.
	 */

	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code seed the playlist that a later EXPAND or SAVE works on.
		currentPlaylist = playlist;
	}

	/*
	 * Local helper methods.
	 */

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is recorded as ERROR_SAVING and reported
		// through an ACTION_ERROR broadcast without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is written before the store is created, so onDestroy, which skips cancelling
			// while the status is SAVING, leaves the write running.
			updateStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,	filename);
				localBroadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is written first and then the preference; commit() is synchronous, so a readStatus
	 * call made after it returns sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor oPrefEditor = prefs.edit();
			if (oPrefEditor != null) {
				oPrefEditor.putString(PREF_PLAYLIST_MANAGER_STATUS,
						newStatus.name());
				oPrefEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so every caller runs updateStatus just before this to
	 * report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/*
	 * Miscellaneous methods.
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they answer for whichever
	 * instance wrote last.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Life cycle methods.
	 */

	/**
	 * A constructor is required, and must call the super
	 * {@link IntentService#IntentService(String)} constructor with a name for
	 * the worker thread.
	 */
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so it takes effect while another intent is being processed
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super and queued, and onHandleIntent then
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels a pending or running load unless a save is in progress, and
	 * cancels a pending or running expansion before shutting down.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename check, so isLoadingOrExpanding reports
				// true as soon as the intent is taken off the queue.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent carry 0 here; the one-day default applies only
				// to intents built without the extra.
				final long maxAgeInMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS,
						DEFAULT_MAX_AGE_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename,
							maxAgeInMilliseconds);
					// Checked even when a playlist came back, so a cancel that arrives just after
					// loadPlaylist returns still discards the result as CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Means the playlist was cancelled during or
						// immediately after loading
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published in the static field before the
								// broadcast, so a receiver that calls getCurrentPlaylist gets it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						} else {
							// Reached uncancelled with status STALE, NOT_FOUND or ERROR_LOADING,
							// or still LOADING if the loader failed.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
							return;
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is recorded even with no current playlist; that case then ends as
				// ERROR_EXPANDING with neither filename nor id in the error broadcast.
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				if (currentPlaylist != null) {
					// Captured up front so the cancel and error broadcasts below name the playlist
					// this expansion started from.
					String currentPlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the flag says; a null filename
					// passes this test and is left to savePlaylist, which records ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources oResources = getResources();
							if (oResources != null) {
								playlistExpander = new Playlist.PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.name);
								if (playlistExpander != null) {
									String[] oFiles = oResources
											.getStringArray(filesResId);
									String[] oTitles = oResources
											.getStringArray(titlesResId);
									String[] oDescriptions = oResources
											.getStringArray(descriptionsResId);
									String[] oTrackTypes = oResources
											.getStringArray(trackTypesResId);
									// The expanded playlist keeps the same four fields as the
									// current one.
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.category = currentPlaylist.category;
									playlistExpander.artwork = currentPlaylist.artwork;
									expandedPlaylist = playlistExpander.expand(
											oFiles, oTitles, oDescriptions,
											oTrackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// Checked after build because cancel() may be called from the main thread
					// during expand.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so a failed save sends a
						// separate ACTION_ERROR and the stored status moves on from EXPANDED to
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well as inside savePlaylist, so a null current playlist or
				// an empty filename moves the status from SAVING straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

}
