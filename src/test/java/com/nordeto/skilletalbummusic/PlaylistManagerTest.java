/*
 * Tests the six playlist managers by starting them through Host with intents built the way their
 * callers build them, and recording the local broadcasts each start leads to. send turns those
 * broadcasts into short NAME or NAME:STATUS strings for comparison. Each manager has its own
 * static current playlist, action prefix and stored status. call reaches the static members by
 * reflection, and setUp clears each manager's playlist, because statics outlive a test. The
 * detailed cases use Audio471013_PlaylistManager; the rest loop over all six.
 */
package com.nordeto.skilletalbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The six playlist managers, started with intents as their callers send them: jobs 6-10 through
 * Audio471013_PlaylistManager, then where the six differ.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Unlike the actions, whose prefix names the manager, the extra names are the same for all six
	 * managers.
	 */
	private static final String EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.";
	private static final Class<?>[] MANAGERS = { Audio471013_PlaylistManager.class,
			Audio472452_PlaylistManager.class, Audio472455_PlaylistManager.class,
			Audio472457_PlaylistManager.class, Audio472459_PlaylistManager.class,
			Audio472461_PlaylistManager.class };
	private static final Class<?> MANAGER = Audio471013_PlaylistManager.class;

	/**
	 * Broadcasts in arrival order; send empties the list before each start.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Application app;

	@Before
	public void setUp() throws Exception {
		// reset comes before registering, so the receiver sits on the new broadcast manager rather
		// than one from an earlier test.
		Host.reset();
		app = Host.app();
		IntentFilter filter = new IntentFilter();
		for (Class<?> manager : MANAGERS) {
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
					"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
				filter.addAction(prefix(manager) + "broadcast." + name);
			}
			// The (Object) cast passes null as the one argument instead of as a null varargs
			// array.
			call(manager, "setCurrentPlaylist", (Object) null);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void saveThenLoadGivesTheSavedPlaylist() throws Exception {
		Playlist playlist = new Playlist("album", "Album");
		playlist.author = "Band";
		AudioItem item = new AudioItem();
		item.title = "One";
		item.url = "http://localhost/one.mp3";
		item.trackType = "audio/mpeg";
		playlist.tracks.add(item);
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals(List.of("PLAYLIST_SAVED"), send(intent(MANAGER, "SAVE", "list.dat")));

		// With the playlist cleared, the following LOAD has to read the saved file to pass.
		Audio471013_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED"),
				send(Audio471013_PlaylistManager.createLoadIntent(app, "list.dat")));
		Playlist loaded = Audio471013_PlaylistManager.getCurrentPlaylist();
		assertEquals("Album", loaded.name);
		assertEquals("Band", loaded.author);
		assertNull(loaded.description);
		assertEquals(1, loaded.tracks.size());
		assertEquals("One", loaded.tracks.get(0).title);
		assertEquals("http://localhost/one.mp3", loaded.tracks.get(0).url);
		assertNull(loaded.tracks.get(0).description);
		assertEquals("audio/mpeg", loaded.tracks.get(0).trackType);
		assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
		assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"),
				send(Audio471013_PlaylistManager.createLoadIntent(app, "missing.dat")));
		// An empty filename gives ERROR:ERROR_LOADING, while a missing file gives
		// PLAYLIST_NOT_LOADED:NOT_FOUND.
		assertEquals(List.of("ERROR:ERROR_LOADING"),
				send(Audio471013_PlaylistManager.createLoadIntent(app, "")));
		// A one-byte file cannot hold the 8-byte time at its start, so loading it fails with
		// ERROR_LOADING.
		try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write(1);
		}
		assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"),
				send(Audio471013_PlaylistManager.createLoadIntent(app, "bad.dat")));

		// Saved two days ago (the first 8 bytes are the save time): stale for a max age of one day.
		Audio471013_PlaylistManager.setCurrentPlaylist(new Playlist("album", "Album"));
		send(intent(MANAGER, "SAVE", "old.dat"));
		Audio471013_PlaylistManager.setCurrentPlaylist(null);
		try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old.dat"), "rw")) {
			// writeLong overwrites exactly the first 8 bytes. Now minus 172800000 ms (two days) is
			// older than the 86400000 ms max age, so the LOAD reports STALE.
			file.writeLong(System.currentTimeMillis() - 2 * 86400000L);
		}
		assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), send(intent(MANAGER, "LOAD", "old.dat")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
		assertNull(Audio471013_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandBuildsTheAlbumTracksAndSavesThem() throws Exception {
		Audio471013_PlaylistManager.setCurrentPlaylist(album());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
				send(expand(MANAGER, "album.dat")));
		Playlist expanded = Audio471013_PlaylistManager.getCurrentPlaylist();
		assertAlbum(expanded);
		// The expanded playlist must be the very object held in AudioService's static field, not a
		// copy.
		assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		assertEquals("Songs", expanded.description);
		assertEquals("Band", expanded.author);
		assertEquals("Rock", expanded.category);
		assertEquals("cover", expanded.artwork);
		// The file exists only because the expand intent sets SAVE_AFTER_EXPANDING.
		assertTrue(app.getFileStreamPath("album.dat").exists());
		assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.getStatus(app));
	}

	@Test
	public void expandOrSaveWithoutACurrentPlaylistFails() {
		assertEquals(List.of("ERROR:ERROR_EXPANDING"), send(expand(MANAGER, "album.dat")));
		assertEquals(List.of("ERROR:ERROR_SAVING"), send(intent(MANAGER, "SAVE", "album.dat")));
		// A failed SAVE leaves no file behind.
		assertFalse(app.getFileStreamPath("album.dat").exists());
	}

	/**
	 * CANCEL reaches the live instance on the main thread before its worker runs the LOAD or the
	 * EXPAND; a loader that CANCEL reaches reads nothing more.
	 */
	@Test
	public void cancelEndsALoadOrAnExpandAsCancelled() throws Exception {
		Audio471013_PlaylistManager.setCurrentPlaylist(new Playlist("album", "Album"));
		send(intent(MANAGER, "SAVE", "list.dat"));
		Audio471013_PlaylistManager.setCurrentPlaylist(null);
		// CANCEL goes to the live instance before the LOAD is started, so the LOAD finds itself
		// cancelled.
		cancel(MANAGER);
		assertEquals(List.of("ERROR:CANCELLED_LOADING"),
				send(Audio471013_PlaylistManager.createLoadIntent(app, "list.dat")));
		assertNull(Audio471013_PlaylistManager.getCurrentPlaylist());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Setting the state by hand checks that a loader already cancelled reads nothing and
		// builds no playlist.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		loader.load(app, "list.dat");
		assertTrue(loader.isCancelled());
		assertNull(loader.toPlaylist(app));

		for (Class<?> manager : MANAGERS) {
			call(manager, "setCurrentPlaylist", album());
			cancel(manager);
			assertEquals(manager.getSimpleName(), List.of("ERROR:CANCELLED_EXPANDING"),
					send(expand(manager, "album.dat")));
		}
	}

	/** The managers' status queries read the stored status; EXPANDING counts in each. */
	@Test
	public void statusQueriesReadTheStoredStatus() {
		for (Class<?> manager : MANAGERS) {
			// The preferences name is the manager's prefix without its trailing dot, and "STATUS"
			// is the key the managers read.
			app.getSharedPreferences(prefix(manager).substring(0, prefix(manager).length() - 1),
					Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		}
		assertTrue(Audio471013_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio471013_PlaylistManager.isSavingOrExpanding(app));
		assertTrue(Audio472455_PlaylistManager.isSavingOrExpanding(app));
		assertTrue(Audio472455_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio472461_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio472461_PlaylistManager.isSavingOrExpanding(app));
		assertTrue(Audio472459_PlaylistManager.isExpanding(app));

		// The failed LOAD replaces the stored EXPANDING with NOT_FOUND, so neither query is true
		// any more.
		send(Audio472455_PlaylistManager.createLoadIntent(app, "missing.dat"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio472455_PlaylistManager.readStatus(app));
		assertFalse(Audio472455_PlaylistManager.isSavingOrExpanding(app));
		assertFalse(Audio472455_PlaylistManager.isLoadingOrExpanding(app));
	}

	/** Each other manager hands the four fields and the arrays to its expander, saves, loads. */
	@Test
	public void eachManagerExpandsSavesAndLoadsTheAlbum() throws Exception {
		for (Class<?> manager : MANAGERS) {
			// Audio471013_PlaylistManager is skipped, since it is covered by the tests above.
			if (manager == MANAGER) {
				continue;
			}
			call(manager, "setCurrentPlaylist", album());
			assertEquals(manager.getSimpleName(), List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
					send(expand(manager, "album.dat")));
			assertSame(manager.getSimpleName(), call(manager, "getCurrentPlaylist"),
					ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
			call(manager, "setCurrentPlaylist", (Object) null);
			assertEquals(manager.getSimpleName(), List.of("PLAYLIST_LOADED"),
					send(intent(manager, "LOAD", "album.dat")));
			Playlist loaded = (Playlist) call(manager, "getCurrentPlaylist");
			assertAlbum(loaded);
			// The four fields are joined into one string, so a failure message shows them all at
			// once.
			assertEquals(manager.getSimpleName(), "Songs Band Rock cover", loaded.description + " "
					+ loaded.author + " " + loaded.category + " " + loaded.artwork);
		}
	}

	private static Playlist album() {
		Playlist album = new Playlist("album", "Album");
		album.description = "Songs";
		album.author = "Band";
		album.category = "Rock";
		album.artwork = "cover";
		return album;
	}

	private void assertAlbum(Playlist playlist) {
		// Track i is checked against item i of each of the four resource arrays; the arrays'
		// lengths must agree with the track count.
		String[] files = app.getResources().getStringArray(R.array.track_files);
		String[] titles = app.getResources().getStringArray(R.array.track_titles);
		String[] descriptions = app.getResources().getStringArray(R.array.track_descriptions);
		String[] types = app.getResources().getStringArray(R.array.track_types);
		assertEquals("album", playlist.id);
		assertEquals("Album", playlist.name);
		assertEquals(files.length, playlist.tracks.size());
		for (int i = 0; i < files.length; i++) {
			AudioItem item = playlist.tracks.get(i);
			assertEquals(files[i], item.url);
			assertEquals(titles[i], item.title);
			assertEquals(descriptions[i], item.description);
			assertEquals(types[i], item.trackType);
		}
	}

	/** Starts the intent and gives the broadcasts it led to, as NAME or NAME:STATUS. */
	private List<String> send(Intent intent) {
		// Clearing first means the result holds only the broadcasts this intent led to.
		received.clear();
		Host.start(intent);
		List<String> names = new ArrayList<String>();
		for (Intent broadcast : received) {
			String action = broadcast.getAction();
			String status = broadcast.getStringExtra(EXTRA + "STATUS");
			// The name is the last dot-separated part of the action. For example an action ending
			// ".broadcast.ERROR" with STATUS "CANCELLED_LOADING" gives "ERROR:CANCELLED_LOADING".
			names.add(action.substring(action.lastIndexOf('.') + 1)
					+ (status == null ? "" : ":" + status));
		}
		return names;
	}

	private void cancel(Class<?> manager) {
		// onStartCommand is called directly on the instance Host delivers to, with start id 1000
		// and no Host.run, so the cancel is in place before the next send.
		Host.service(manager.asSubclass(IntentService.class))
				.onStartCommand(intent(manager, "CANCEL", null), 0, 1000);
	}

	private static String prefix(Class<?> manager) {
		// Characters 5 to 10 of the simple name follow "Audio"; for example
		// "Audio471013_PlaylistManager" gives "471013".
		return "com.nordeto.skilletalbummusic.Audio" + manager.getSimpleName().substring(5, 11)
				+ ".PlaylistManager.";
	}

	private static Intent intent(Class<?> manager, String action, String filename) {
		// The intent names the manager class explicitly, which Host needs in order to deliver it;
		// the filename may be null.
		return new Intent(prefix(manager) + "action." + action, null, Host.app(), manager)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private static Intent expand(Class<?> manager, String filename) {
		// The four array resources supply the track fields, and SAVE_AFTER_EXPANDING makes the
		// manager save after a successful expand.
		return intent(manager, "EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Calls a manager's own static member, each of the six having its own. */
	private static Object call(Class<?> manager, String name, Object... args) throws Exception {
		// The first declared method with a matching name is invoked statically, without checking
		// its parameters; NoSuchMethodException is thrown when none matches.
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
