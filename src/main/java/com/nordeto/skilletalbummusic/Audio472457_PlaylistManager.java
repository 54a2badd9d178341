/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest playlist in a static field, and reports each outcome through local broadcasts
 * built from getPrefix(). Every step records a PlaylistStatus in the status field and in
 * SharedPreferences, so other components can poll it with readStatus and the is... helpers. A
 * cancel request is handled on the main thread in onStartCommand. It sets a flag and cancels the
 * live loader or expander, and the worker checks them after loading or expanding. EXPAND works on
 * getCurrentPlaylist(), so it needs a playlist already set by a successful LOAD, an earlier EXPAND
 * or setCurrentPlaylist.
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

public class Audio472457_PlaylistManager extends IntentService {

	/**
	 * Extra keys shared by request intents and the broadcasts sent back; they use a different
	 * prefix than getPrefix().
	 */
	private static final String PLAYLIST_FILENAME_EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_STATUS_EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives each service instance and the static getters can reach it;
	 * volatile because the worker thread writes it.
	 */
	private static volatile Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Actions and broadcasts append to this prefix; setStatus and readStatus name their
	 * SharedPreferences file after it with the trailing dot removed.
	 */
	public static String getPrefix() {
		return "com.nordeto.skilletalbummusic.Audio472457.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is above zero, so the file loads however old it is.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				getPrefix() + "action.LOAD", null, context,
				Audio472457_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		loadIntent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);
		return(loadIntent);
	}
	
	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is reading or writing is cancelled unless a save is under way, so a save
		// in progress is not cut off.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// defaults to one day
				long maxAgeMs = intent.getLongExtra(
						PLAYLIST_MAX_AGE_MILLISECS_EXTRA,
						86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked first, so even a successfully returned playlist is
					// reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA,
								status.name());
						broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA,
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA,
									filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					// The id is kept for the error broadcasts, which are sent after the expander
					// has run.
					String playlistId = playlist.id;
					int fileNamesResId = intent.getIntExtra(
							PLAYLIST_FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent
							.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
					int assetDescriptionsResId = intent.getIntExtra(
							PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(
							PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
					
					// An empty filename turns saving off; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander goes into the field before expand runs, so
							// onStartCommand and onDestroy can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] fileNames = resources
										.getStringArray(fileNamesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] assetDescriptions = resources
										.getStringArray(assetDescriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's four carried fields.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(fileNames, titles,
										assetDescriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over any result, and currentPlaylist stays
					// unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the expanded broadcast; savePlaylist moves status to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				// A null current playlist or an empty or null filename ends in an ERROR_SAVING
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finishes without error or cancel and the data is
	 * fresh. A cancelled load leaves status at LOADING and returns null, and onHandleIntent then
	 * marks it CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long expirationPeriodMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from the time before reading. With a limit of 86400000 and a
				// timestamp 90000000 ms earlier, the age exceeds the limit, giving STALE. A
				// timestamp in the future gives a negative age, which is also STALE.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = currentTime - loader.timestamp;
					if ((expirationPeriodMillis > 0)
							&& ((age < 0) || (age > expirationPeriodMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isOkay = false;
		if ((playlist != null) && !(filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. Because status is SAVING here, onDestroy will not cancel
			// this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				isOkay = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Covers bad arguments and a failed write alike; the error broadcast carries the filename.
		if (!isOkay) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}

	/**
	 * Sends the current status name, so callers set the status before calling. The filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					PLAYLIST_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes before returning, so readStatus in another component sees the value once
		// this call ends.
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio472457_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
