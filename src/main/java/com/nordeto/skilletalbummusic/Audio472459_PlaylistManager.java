/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the inline expansion path, or savePlaylist. Each step records its
 * progress through setStatus, which writes both a field and a private SharedPreferences entry, so
 * static helpers such as getStatus and isLoadingOrExpanding can read the status from any context.
 * The loaded or expanded playlist is held in the static currentPlaylist, which expand and save
 * requests read, so one must be loaded or set through setCurrentPlaylist before those requests
 * succeed. A cancel intent is acted on in onStartCommand, before it is queued.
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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist load and expansion
 * requests in a service on a separate handler thread.
 */
public class Audio472459_PlaylistManager extends IntentService
{
	/**
	 * Last status set on this instance; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS, and onDestroy reads it to leave a save running. Volatile because
	 * onDestroy and onStartCommand run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand and never cleared in this class, so once set on an instance,
	 * later loads end as CANCELLED_LOADING and expansions as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate; every broadcast below goes through it, so results are delivered only
	 * within the app process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the static accessors and every service instance share it; replaced by a successful
	 * load, a successful expansion or setCurrentPlaylist, and read by expand and save requests.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Action and broadcast names all start with the string returned by getActionPrefix, while the
	 * extra keys use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.nordeto.skilletalbummusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.skilletalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.skilletalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.skilletalbummusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.nordeto.skilletalbummusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.skilletalbummusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.skilletalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.skilletalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.nordeto.skilletalbummusic.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.broadcast.ERROR";

	/**
	 * The status is stored here under PREFERENCES_STATUS_KEY as the enum constant's name, so it
	 * outlives the service instance.
	 */
	private static final String PREFERENCES_NAME = "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager";
	private static final String PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * Kept as fields so onStartCommand and onDestroy, on the main thread, can cancel work running
	 * on the worker; savePlaylist also replaces loader with its own.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio472459_PlaylistManager()
	{
		super("Audio472459_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so the one-day default in
	 * onHandleIntent applies only to intents lacking that extra.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a Playlist only when the load neither failed nor was cancelled and the file is
	 * within maxAge; otherwise returns null with status ERROR_LOADING, NOT_FOUND or STALE, or
	 * still LOADING after a cancel. On success AudioService is told before the caller broadcasts.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// If the playlist has a lifetime then determine whether it's time to replace
				// it.
				final long now = System.currentTimeMillis();
				// The time is read before loading, so time spent reading the file does not count
				// toward its age.
				loader.load(this, filename);
				if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If load was cancelled or hit an error, null is returned; a cancelled load leaves
				// the status at LOADING.
				if (!loader.isCancelled() && !loader.hasError())
				{
					final long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 (one day) and a timestamp one hour back gives age
					// 3,600,000, which is kept; a timestamp in the future gives a negative age,
					// which is STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || age >= 0 && age <= maxAge)
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// The playlist is too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// Caught ahead of IOException because it is a subclass, so a missing file reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN
				.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.nordeto.skilletalbummusic.Audio472459.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or null or empty filename fails at once without touching the loader.
	 * Otherwise the playlist is wrapped in a new PlaylistLoader that replaces the loader field, so
	 * a cancel during the save targets it; success sets SAVED and broadcasts PLAYLIST_SAVED with
	 * the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so once this returns a getStatus call on another thread sees
	 * the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCES_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name comes from the field, so callers must call setStatus first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Each of these helpers reads the persisted status once, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent sends any broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Interrupt loading unless a playlist is being saved, and stop any expansion.
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is cancelled by writing its state directly, the same way onStartCommand
			// does.
			if (loader != null && (loader.isReading() || loader.isWriting()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other pending
	 * requests. When all requests have been handled, the IntentService stops itself, so you should not
	 * call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored even when the filename then proves empty, after which it is
				// overwritten with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default is 86,400,000 ms and applies only when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
				if (filename == null || "".equals(filename))
				{
					// There is no filename so we can't restore the playlist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// If the load or expansion was cancelled then an error broadcast is sent instead.
					if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled()))
					{
						// Status here is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						if (playlist == null)
						{
							// The playlist couldn't be loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							// Broadcast that the playlist has been loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is stored before the current playlist is checked, so isExpanding is
				// true even for a request that fails at once.
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist id and resource ids
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the extra is true and the filename is not empty; a null
					// filename passes this test and then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding =
						!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If the expansion is cancelled then the expanded playlist must be null.
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this request started ends it here without
					// expanding.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							// Expand the playlist.
							final Resources resources = getResources();
							if (resources != null)
							{
								// Id and name go through the constructor, the other metadata is
								// copied onto fields, and expand receives the four resource arrays
								// before build produces the new playlist.
								expander =
									new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] types = resources.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.artwork = playlist.artwork;
									expandedPlaylist = expander
										.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// If the expansion was cancelled then an error broadcast is sent instead.
					if (expander == null || !expander.isCancelled())
					{
						// A null result with no cancellation is reported as ERROR_EXPANDING.
						if (expandedPlaylist != null)
						{
							// Broadcast that the playlist has been expanded.
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is notified before currentPlaylist is replaced and the
							// broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// Save the expanded playlist if requested by the caller.
							if (saveAfterExpanding)
							{
								// Saves the expanded playlist, so status moves EXPANDED, then
								// SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING, and takes
				// currentPlaylist as it is now.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel
	 * takes effect at once instead of waiting behind the request it is cancelling. The cancel
	 * intent is still passed to super and queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Stop playlist loading or expansion.
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// Stop the playlist manager.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
