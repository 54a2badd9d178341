/*
 * Shared base of the album screens, keyed by the subclass's simple class name. That name gives the
 * playlist file and the prefix of the broadcast actions, so each screen hears only its own
 * manager. onCreate registers for the three playlist replies and starts a LOAD, and onPlaylist
 * answers with an EXPAND or fills the list. A tap opens the progress dialog and starts an
 * AudioItemLoader with the subclass's listener. post moves the outcome onto the UI thread, and
 * endRequest and writeInfo close the progress dialog and refresh dialog 2.
 */
package com.nordeto.skilletalbummusic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the six album screens do alike. A screen lists the tracks of its playlist, which its own
 * PlaylistManager loads from the saved file or, on a first start, expands from the album's arrays
 * and saves. A tapped track shows dialog 3 while AudioItemLoader reads its tags, then the screen's
 * callbacks fill its info fields and show them in dialog 2.
 */
abstract class AlbumScreen extends ListActivity {

	/**
	 * Extra keys carry no screen name, unlike the actions built by prefix().
	 */
	private static final String EXTRA = "com.nordeto.skilletalbummusic.PlaylistManager.extra.";

	/** The pending tag request. */
	AudioItemLoader request;
	/** The track tapped last. */
	AudioItem selected;
	private List<AudioItem> tracks;
	private ProgressDialog progress;
	private AlertDialog infoDialog;

	/**
	 * LocalBroadcastManager delivers on the main thread, so onPlaylist can set the list adapter
	 * directly.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlaylist(intent.getAction());
		}
	};

	/** The manager's LOAD intent for the playlist file. */
	abstract Intent loadIntent(String filename);

	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	/** The screen's load listener for the item. */
	abstract AudioItemLoader.Listener loadListener(AudioItem item);

	/** The screen's info fields: title, artist, album, genre, comment line, url or description line. */
	abstract String[] info();

	/**
	 * For Audio472455 this gives the file "Audio472455.playlist" and the action prefix
	 * "com.nordeto.skilletalbummusic.Audio472455.PlaylistManager.".
	 */
	private String name() {
		return getClass().getSimpleName();
	}

	private String file() {
		return name() + ".playlist";
	}

	private String prefix() {
		return "com.nordeto.skilletalbummusic." + name() + ".PlaylistManager.";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(prefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix() + "broadcast.PLAYLIST_EXPANDED");
		// Registered before the service starts, so a quick reply is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(loadIntent(file()));
	}

	@Override
	protected void onDestroy() {
		// Unregistered here so that a reply arriving after the screen closes reaches no destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void onPlaylist(String action) {
		if ((prefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
			// There is no saved file yet. A fresh playlist named after the screen goes into the
			// manager, then EXPAND fills it from the album arrays and saves it. Its
			// PLAYLIST_EXPANDED reply comes back here and takes the path below.
			setPlaylist(new Playlist(name(), String.valueOf(getTitle())));
			startService(new Intent(loadIntent(file()))
					.setAction(prefix() + "action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			return;
		}
		// LOADED and EXPANDED both end here, reading the tracks the manager now holds.
		tracks = getPlaylist().tracks;
		List<String> titles = new ArrayList<String>();
		for (AudioItem track : tracks) {
			titles.add(track.title);
		}
		// The titles keep the tracks' order, so a list position indexes tracks directly in
		// onListItemClick.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Kept for subclasses; Audio472455 plays its url.
		selected = tracks.get(position);
		// Shown first because showDialog creates dialog 3 at once, so progress exists before the
		// loader's outcome can reach endRequest.
		showDialog(3);
		// A new tap replaces the reference, but an earlier loader thread runs on and still
		// reports.
		request = new AudioItemLoader(selected, loadListener(selected));
		request.start();
	}

	/** Posts on the UI thread the screen's callback for the load's outcome. */
	final void post(final LoadResult result, final TrackInfoCallback infoCallback,
			Runnable noInfo, Runnable error) {
		// TAGS_READ goes to infoCallback with the tags, NO_TAGS runs noInfo, and any other
		// outcome, FAILED included, runs error.
		if (result.outcome == LoadResult.TAGS_READ) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					infoCallback.onTrackInfo(result.trackInfo);
				}
			});
		} else {
			runOnUiThread((result.outcome == LoadResult.NO_TAGS) ? noInfo : error);
		}
	}

	/** Ends the pending request and its progress dialog. */
	final void endRequest() {
		request = null;
		// Null when dialog 3 was never created.
		if (progress != null) {
			progress.dismiss();
		}
	}

	/** Writes the info fields into dialog 2, once it exists, as showDialog reuses it. */
	final void writeInfo() {
		// Null until dialog 2 is first shown; onCreateDialog then reads the fields itself.
		if (infoDialog != null) {
			infoDialog.setTitle(info()[0]);
			infoDialog.setMessage(message());
		}
	}

	/** The title and the message of dialog 2 are written together. */
	final void setDialogTitle() {
		writeInfo();
	}

	final void setAlertMessage() {
		writeInfo();
	}

	private String message() {
		// Takes fields 1 to 5, one per line. For {t, a, b, g, c, u} the message is a, b, g, c and
		// u on five lines, and t stays the title.
		return TextUtils.join("\n", Arrays.asList(info()).subList(1, 6));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			progress = new ProgressDialog(this);
			return progress;
		}
		// Every id other than 3, which is 2 in practice, builds the info dialog.
		infoDialog = new AlertDialog.Builder(this).setTitle(info()[0]).setMessage(message())
				.setPositiveButton(android.R.string.ok, null).create();
		return infoDialog;
	}
}
