/*
 * Drives each of the six album screens under Robolectric as a user would: opening it from the
 * launcher, tapping tracks, then checking the resulting dialogs, toasts and stored status. setUp
 * resets Host and every screen's current playlist, so each test begins with no playlist in memory.
 * Tapping starts a tag read on the screen's request thread; tap joins that thread and then calls
 * Host.run before the test asserts. The loop tests run the same checks on every screen, so a
 * single screen that differs fails the whole test.
 */
package com.nordeto.skilletalbummusic;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {

	/**
	 * The loop tests walk this list, and its order must match the field names in the kept array
	 * below.
	 */
	private static final List<Class<? extends AlbumScreen>> SCREENS = Arrays.asList(Audio471013.class,
			Audio472452.class, Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);

	@Before
	public void setUp() {
		Host.reset();
		// Cleared for every screen so that opening a screen has to load or build its playlist
		// again.
		Audio471013_PlaylistManager.setCurrentPlaylist(null);
		Audio472452_PlaylistManager.setCurrentPlaylist(null);
		Audio472455_PlaylistManager.setCurrentPlaylist(null);
		Audio472457_PlaylistManager.setCurrentPlaylist(null);
		Audio472459_PlaylistManager.setCurrentPlaylist(null);
		Audio472461_PlaylistManager.setCurrentPlaylist(null);
		// Every source is reported as 1000 ms long and ready with no preparation delay, so
		// playback can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Starts the screen as the launcher does and runs what it starts. */
	private static AlbumScreen open(Class<? extends AlbumScreen> screen) {
		// MAIN and LAUNCHER with an explicit component, the same intent a launcher sends.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(Host.app(), screen));
		AlbumScreen activity = Robolectric.buildActivity(screen, intent).setup().get();
		// setup takes the activity through create, start and resume; Host.run comes after that,
		// before the caller inspects the list.
		Host.run();
		return activity;
	}

	private static List<String> listed(AlbumScreen screen) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = screen.getListAdapter();
		// A screen without an adapter gives an empty list rather than failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(String.valueOf(adapter.getItem(i)));
		}
		return titles;
	}

	private static String storedStatus(Class<? extends AlbumScreen> screen) {
		// The preference file name is built from the screen's simple name, and STATUS holds a
		// PlaylistStatus constant name.
		return Host.app().getSharedPreferences("com.nordeto.skilletalbummusic." + screen.getSimpleName()
				+ ".PlaylistManager", 0).getString("STATUS", null);
	}

	/** Taps the track: dialog 3 shows while its tags are read; then runs what follows. */
	private static AudioItem tap(AlbumScreen screen, int position) throws InterruptedException {
		screen.getListView().performItemClick(null, position, position);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Waits for the tag read on its own thread to end before Host.run, so the dialogs have
		// settled when the caller asserts.
		screen.request.join();
		Host.run();
		return screen.getPlaylist().tracks.get(position);
	}

	private static void tag(AudioItem track, String artist, String album, String genre) {
		ShadowMediaMetadataRetriever.addMetadata(track.url, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(track.url, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(track.url, METADATA_KEY_GENRE, genre);
	}

	/** The url or description line: 472457 and 472461 show the url. */
	private static String line(AlbumScreen screen, AudioItem track) {
		return (screen instanceof Audio472457 || screen instanceof Audio472461) ? track.url : track.description;
	}

	private static void assertInfoDialog(String title, String message) {
		// No progress dialog may still be showing once the tags are in.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
	}

	@Test
	public void listsTheAlbumTracksOnFirstStartAndTheSavedPlaylistOnTheNext() {
		// Every screen lists the same titles, those of the track_titles array.
		List<String> titles = Arrays.asList(Host.app().getResources().getStringArray(R.array.track_titles));
		for (Class<? extends AlbumScreen> screen : SCREENS) {
			AlbumScreen first = open(screen);
			assertEquals(screen.getSimpleName(), titles, listed(first));
			// The first start had no saved file, so the playlist was built and then saved.
			assertEquals("SAVED", storedStatus(screen));
			// Dropping the in-memory playlist makes the second open read the saved file, which
			// loads as FRESH with the same titles.
			first.setPlaylist(null);
			assertEquals(screen.getSimpleName(), titles, listed(open(screen)));
			assertEquals("FRESH", storedStatus(screen));
		}
	}

	@Test
	public void tappedTrackShowsItsOwnTagsInDialog2() throws InterruptedException {
		for (Class<? extends AlbumScreen> screen : SCREENS) {
			AlbumScreen activity = open(screen);
			for (int i = 0; i < 2; i++) {
				AudioItem track = activity.getPlaylist().tracks.get(i);
				// Different tags for each index catch a dialog that shows another track's tags.
				tag(track, "Artist " + i, "Album " + i, "Genre " + i);
				tap(activity, i);
				assertInfoDialog(track.title,
						"Artist " + i + "\nAlbum " + i + "\nGenre " + i + "\n\n" + line(activity, track));
			}
		}
	}

	@Test
	public void trackWithoutTagsShowsBlankTagLines() throws InterruptedException {
		for (Class<? extends AlbumScreen> screen : SCREENS) {
			AlbumScreen activity = open(screen);
			// Track 0 is tagged and read first, so a blank dialog for track 1 shows that no tags
			// are carried over from an earlier read.
			tag(activity.getPlaylist().tracks.get(0), "Artist", "Album", "Genre");
			tap(activity, 0);
			AudioItem track = tap(activity, 1);
			// Three empty tag lines plus the blank separator give four newlines before the last
			// line.
			assertInfoDialog(track.title, "\n\n\n\n" + line(activity, track));
		}
	}

	@Test
	public void unreadableTrackShowsTheToastAndKeepsOnlyCodesMinus1AndMinus3() throws Exception {
		// The field on each screen, in SCREENS order, that keeps the last error message.
		String[] kept = { "lastErrorMessage", "lastErrorMessage", "errorMessage", "statusMessage", "errorMessage",
				"loadErrorMessage" };
		for (int s = 0; s < SCREENS.size(); s++) {
			AlbumScreen activity = open(SCREENS.get(s));
			AudioItem track = activity.getPlaylist().tracks.get(0);
			// Makes the metadata read for this track throw, so the tap ends in the toast.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track.url),
					new IllegalArgumentException("no source"));
			tap(activity, 0);
			assertEquals(activity.getString(R.string.unable_to_get_track_info),
					ShadowToast.getTextOfLatestToast());
			// Code -2 must not replace the kept message, which stays "no source" from the failed
			// read.
			activity.loadListener(track).onLoadError("other", -2);
			assertEquals("no source", SCREENS.get(s).getDeclaredField(kept[s]).get(activity));
			// Code -3 does replace it.
			activity.loadListener(track).onLoadError("read failed", -3);
			assertEquals("read failed", SCREENS.get(s).getDeclaredField(kept[s]).get(activity));
		}
	}

	@Test
	public void audio472455PlaysTheTappedTrack() throws InterruptedException {
		Audio472455 activity = (Audio472455) open(Audio472455.class);
		for (int i = 0; i < 2; i++) {
			AudioItem track = activity.getPlaylist().tracks.get(i);
			// Only the first track is tagged, so playback is checked both with tags and without
			// them.
			if (i == 0) {
				tag(track, "Artist", "Album", "Genre");
			}
			tap(activity, i);
			// On both taps the player's source is the url of the tapped track.
			assertEquals(DataSource.toDataSource(track.url), shadowOf(activity.player).getDataSource());
			assertTrue(activity.player.isPlaying());
		}
	}
}
