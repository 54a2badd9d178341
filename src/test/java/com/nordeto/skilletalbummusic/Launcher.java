/*
 * Starts one of the app's activities or services under Robolectric and prints what happens, for
 * use from the command line. For an activity it runs the app until it is quiet, prints each row of
 * the first ListView, and can tap a row, with a fake media duration and optional tags. For a
 * service it builds an intent from the action and extras properties and starts it through Host. In
 * both cases a receiver, registered after Host.reset, prints every local broadcast whose action
 * listen knows.
 */
package com.nordeto.skilletalbummusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one of the app's starts under Robolectric, as the host would, and prints what results:
 * mvn -q test -Dtest=Launcher -Dstart=Audio472457 [-Dtap=0 [-Dtags=Artist,Album,Genre]]
 * mvn -q test -Dtest=Launcher -Dstart=AudioCacheService -Daction=... [-Dextras=NAME=VALUE;...]
 * An extra's value is true/false, a number (with L for a long), @type/name for a resource id, or
 * text.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * These suffixes are spliced into the playlist managers' broadcast action names in listen.
	 */
	private static final String[] SCREENS = { "471013", "472452", "472455", "472457", "472459", "472461" };
	private static final String PACKAGE = "com.nordeto.skilletalbummusic";

	@Test
	public void start() throws Exception {
		Host.reset();
		listen();
		// The class is looked up in the app package by simple name, taken from the "start"
		// property and falling back to Audio472457.
		Class<?> cls = Class.forName(PACKAGE + "." + System.getProperty("start", "Audio472457"));
		if (Activity.class.isAssignableFrom(cls)) {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setComponent(new ComponentName(Host.app(), cls));
			// setup drives the activity through its creation and resume lifecycle; Host.run then
			// lets the services and tasks it started finish before the list is read.
			Activity screen = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
			Host.run();
			// find searches the decor view depth-first and takes the first ListView it meets.
			ListView list = find(screen.getWindow().getDecorView());
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("track " + i + ": " + list.getItemAtPosition(i));
			}
			String tap = System.getProperty("tap");
			if (tap != null) {
				tap(screen, list, Integer.parseInt(tap));
			}
		} else {
			// The action comes straight from the property and is null when that property is not
			// given.
			Intent intent = new Intent(System.getProperty("action"), null, Host.app(), cls);
			String extras = System.getProperty("extras", "");
			// Pairs are split on ';' and then at the first '='. Items without '=' are skipped, and
			// a value may itself contain '='. For example "A=1;B=x=y" gives the int A = 1 and the
			// string B = "x=y".
			for (String extra : extras.split(";")) {
				if (extra.contains("=")) {
					put(intent, extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
				}
			}
			Host.start(intent);
		}
	}

	private static void tap(Activity screen, ListView list, int position) throws Exception {
		// The screen's manager is found by appending "_PlaylistManager" to the activity's class
		// name, and its static getCurrentPlaylist is called through reflection.
		Playlist playlist = (Playlist) Class.forName(screen.getClass().getName() + "_PlaylistManager")
				.getDeclaredMethod("getCurrentPlaylist").invoke(null);
		String url = playlist.tracks.get(position).url;
		// the host's media player plays the track for a minute
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		String tags = System.getProperty("tags");
		if (tags != null) {
			String[] values = tags.split(",");
			// The tags are matched in order to artist, album and genre. Extra values are ignored,
			// and with fewer values the later keys stay unset.
			int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
					MediaMetadataRetriever.METADATA_KEY_GENRE };
			for (int i = 0; i < keys.length && i < values.length; i++) {
				ShadowMediaMetadataRetriever.addMetadata(url, keys[i], values[i]);
			}
		}
		// A new row view is built for the click, because performItemClick needs a view and the
		// list may not have laid one out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		System.out.println("tapped track " + position + ", dialog shown: " + describe(ShadowDialog.getLatestDialog()));
		// Any request the tap left pending is joined before Host.run, so its results are there
		// when the dialog is read again.
		AudioItemLoader request = ((AlbumScreen) screen).request;
		if (request != null) {
			request.join();
		}
		Host.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("then dialog shown: " + describe(dialog));
		if (dialog instanceof AlertDialog) {
			// Title and message are printed only for an AlertDialog; other dialogs are printed by
			// class name alone.
			System.out.println("  title: " + shadowOf((AlertDialog) dialog).getTitle());
			System.out.println("  message: " + shadowOf((AlertDialog) dialog).getMessage());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static String describe(Dialog dialog) {
		// Prints the simple class name, with " (closed)" added when the dialog is no longer
		// showing.
		return dialog == null ? "none" : dialog.getClass().getSimpleName() + (dialog.isShowing() ? "" : " (closed)");
	}

	private static ListView find(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void put(Intent intent, String name, String value) {
		Context context = Host.app();
		// The checks run in order: boolean, resource, long, int, then text. For example
		// "@array/track_files" becomes getIdentifier("track_files", "array", package), "12L"
		// becomes the long 12, "12" the int 12 and "1.5" the string "1.5".
		if (value.equals("true") || value.equals("false")) {
			intent.putExtra(name, Boolean.parseBoolean(value));
		} else if (value.startsWith("@")) {
			String[] parts = value.substring(1).split("/");
			intent.putExtra(name, context.getResources().getIdentifier(parts[1], parts[0], PACKAGE));
		} else if (value.matches("-?\\d+L")) {
			intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
		} else if (value.matches("-?\\d+")) {
			intent.putExtra(name, Integer.parseInt(value));
		} else {
			intent.putExtra(name, value);
		}
	}

	/** Prints each broadcast the app sends, with its extras. */
	private static void listen() {
		IntentFilter filter = new IntentFilter();
		// An intent filter matches only if it holds every category of the intent, so adding
		// DEFAULT lets broadcasts that carry it match as well as those with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String screen : SCREENS) {
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR" }) {
				// The actions have the form package + ".Audio" + suffix +
				// ".PlaylistManager.broadcast." + name, five for each screen.
				filter.addAction(PACKAGE + ".Audio" + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
				"LOADED", "ERROR", "CANCELLED", "STATUS_CHANGE" }) {
			filter.addAction(PACKAGE + ".AudioCache.broadcast." + name);
		}
		// This registers on the LocalBroadcastManager that Host.reset just cleared, so only this
		// run's local broadcasts are printed.
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder line = new StringBuilder("broadcast " + intent.getAction());
				Bundle extras = intent.getExtras();
				if (extras != null) {
					for (String key : extras.keySet()) {
						line.append("\n  ").append(key).append(" = ").append(extras.get(key));
					}
				}
				System.out.println(line);
			}
		}, filter);
	}
}
