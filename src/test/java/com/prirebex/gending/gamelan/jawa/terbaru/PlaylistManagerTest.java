/*
 * Robolectric tests that feed intents straight into Audio216412_PlaylistManager's onHandleIntent
 * and collect the local broadcasts it sends back. EXPAND replaces a marker playlist with one built
 * from four string-array resources and, when asked, saves it as JSON in the app's files folder.
 * LOAD reads that file back but refuses it when it is missing, older than a given age or unnamed.
 * SAVE writes the current playlist. The current playlist is set and read through static methods of
 * the manager class, so tests set it before an action and inspect it afterwards.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

// Audio216412's playlist manager, run with the intents its screen sends
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions and broadcasts are this prefix plus action. or broadcast. and a name; extras are X
	 * plus the extra's name.
	 */
	private static final String P = "com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.";
	private static final String X = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.";
	/**
	 * EXPAND and SAVE write this file under getFilesDir(), and LOAD reads it back by the same
	 * name.
	 */
	private static final String FILE = "Audio216412_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();

	// runs the intent on the service and returns the broadcasts it sent back
	private ArrayList<Intent> run(Intent intent) {
		final ArrayList<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(P + "broadcast." + name);
		// IntentFilter.match rejects an intent carrying any category the filter lacks, so this
		// lets broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				received.add(broadcast);
			}
		}, filter);
		// onHandleIntent is called directly on the created service, so the work runs synchronously
		// on the test thread.
		Robolectric.buildService(Audio216412_PlaylistManager.class).create().get().onHandleIntent(intent);
		// sendBroadcast only posts delivery to the main looper; idling it runs the receiver so
		// that received is filled before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	private Intent intent(String action, String fileName) {
		// The intent names the manager class explicitly; FILENAME may be null, which LOAD answers
		// with an ERROR broadcast.
		return new Intent(P + "action." + action, null, app, Audio216412_PlaylistManager.class).putExtra(X + "FILENAME", fileName);
	}

	// the screen's expandPlaylist(): a marker playlist and an EXPAND of its resource arrays
	private ArrayList<Intent> expand() {
		// The playlist's id and name mark it for Audio216412, and its repeat mode must survive the
		// EXPAND.
		Playlist.PlaylistBuilder marker = new Playlist.PlaylistBuilder(app);
		marker.id = "Audio216412/playlist_8";
		marker.name = getClass().getPackage().getName() + ".Audio216412";
		marker.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Audio216412_PlaylistManager.setCurrentPlaylist(marker.build());
		// The four extras are resource ids of string arrays for files, titles, descriptions and
		// track types. SAVE_AFTER_EXPANDING makes the manager also write FILE, which shows up as a
		// second broadcast, PLAYLIST_SAVED.
		return run(intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio216412_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio216412_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio216412_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio216412_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true));
	}

	private Intent load(String fileName, long maxAge) {
		// MAX_AGE_MILLISECS bounds how old the saved file may be; 86400000 ms is one day, and the
		// stale test shows that 0 accepts a file of any age.
		return intent("LOAD", fileName).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void expandReplacesTheListByItsTracksAndSaves() {
		ArrayList<Intent> sent = expand();
		// Expected order: PLAYLIST_EXPANDED first, carrying the marker's id, then PLAYLIST_SAVED.
		assertEquals(P + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals("Audio216412/playlist_8", sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(P + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
		Playlist playlist = Audio216412_PlaylistManager.getCurrentPlaylist();
		// The expanded list holds the four tracks from the arrays; getUri(1) is gending_2.mp3, so
		// indexes start at 0.
		assertEquals(4, playlist.size());
		assertEquals("gending_2.mp3", playlist.getUri(1));
		assertEquals("gending_3.mp3", playlist.getUri(2));
		assertEquals("Gending 4", playlist.getItem(3).title);
		// Repeat mode is carried over from the marker, not reset by expanding.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertTrue(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void loadGivesTheSavedTracks() {
		expand();
		Playlist saved = Audio216412_PlaylistManager.getCurrentPlaylist();
		// Clearing the current playlist means the assertion below can only pass through what LOAD
		// read from the file.
		Audio216412_PlaylistManager.setCurrentPlaylist(null);
		ArrayList<Intent> sent = run(load(FILE, 86400000L));
		assertEquals(P + "broadcast.PLAYLIST_LOADED", sent.get(0).getAction());
		assertEquals("Audio216412/playlist_8", sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertTrue(Audio216412_PlaylistManager.getCurrentPlaylist().sameAs((Object) saved));
		// A load within the age limit leaves the status at FRESH, whereas a SAVE leaves it at
		// SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio216412_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
		expand();
		File file = new File(app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Sets built to two days ago: now minus 172800000 ms is older than the one-day limit of
		// 86400000 ms, so the load below reports STALE.
		json.put("built", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		Intent stale = run(load(FILE, 86400000L)).get(0);
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(X + "STATUS"));
		// The same file with a limit of 0 loads, so 0 disables the age check.
		assertEquals(P + "broadcast.PLAYLIST_LOADED", run(load(FILE, 0L)).get(0).getAction());

		Intent missing = run(load("none.json", 0L)).get(0);
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(X + "STATUS"));

		// A null file name gives an ERROR broadcast with status ERROR_LOADING, not
		// PLAYLIST_NOT_LOADED.
		Intent unnamed = run(load(null, 0L)).get(0);
		assertEquals(P + "broadcast.ERROR", unnamed.getAction());
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(X + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndKeepsTheStatus() {
		// Built straight from the four arrays rather than through EXPAND, so SAVE is tested on its
		// own.
		Playlist playlist = new Playlist.PlaylistBuilder(app).withTracks(app, R.array.Audio216412_track_files,
				R.array.Audio216412_track_titles, R.array.Audio216412_track_descriptions, R.array.Audio216412_track_types).build();
		Audio216412_PlaylistManager.setCurrentPlaylist(playlist);
		ArrayList<Intent> sent = run(intent("SAVE", FILE));
		assertEquals(P + "broadcast.PLAYLIST_SAVED", sent.get(0).getAction());
		// PLAYLIST_SAVED echoes the name of the file it wrote.
		assertEquals(FILE, sent.get(0).getStringExtra(X + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio216412_PlaylistManager.readStatus(app));
		// Reloading with no age limit must replace the current playlist with one for which sameAs
		// the saved playlist is true.
		run(load(FILE, 0L));
		assertTrue(Audio216412_PlaylistManager.getCurrentPlaylist().sameAs((Object) playlist));
	}
}
