/*
 * drives the playback service the way a bound screen does: the service comes from its binder, gets
 * a two-track playlist, and then receives start commands while the main looper clock is advanced.
 * A local broadcast receiver records everything the service announces into sent, in order, so each
 * test compares the exact sequence of states, errors and changes. send() and playFor() clear that
 * list first, so an assertion sees only what one step produced. The shadows of players the service
 * creates are collected, so a test can fire a player's error listener itself.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

// the playback service driven as the audio screens drive it: bound, handed the screen's playlist, started with actions
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String NS = "com.prirebex.gending.gamelan.jawa.terbaru.";
	/**
	 * the class the playlist names as its owner; the notification's content intent must open this
	 * class.
	 */
	private static final String OWNER = NS + "Audio216412";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * one entry per broadcast, in arrival order: the state name if the intent has one, else "ERROR
	 * " plus the message, else the last part of the action.
	 */
	private final ArrayList<String> sent = new ArrayList<>();
	/**
	 * shadows of the MediaPlayers the service creates, in creation order, filled by the create
	 * listener set in setUp.
	 */
	private final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// the device's player knows the two cached tracks: 3 s each, prepared at once
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/gending_1.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// MediaInfo takes the duration in ms and the preparation delay, so a zero delay lets
		// prepare finish within the same looper idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/gending_2.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		IntentFilter filter = new IntentFilter();
		// the five actions the service broadcasts are matched by their full names under NS.
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(NS + "broadcast." + name);
		// a broadcast carrying a category only matches a filter that lists it, so the default
		// category is added in case the service's intents carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// keeps only the text after the last dot, e.g. NS + "broadcast.TRACK_CHANGED"
				// becomes "TRACK_CHANGED".
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String state = intent.getStringExtra(NS + "extra.STATE");
				String error = intent.getStringExtra(NS + "extra.ERROR_MESSAGE");
				// a state wins over an error, and an intent with neither is logged by action name,
				// which is why lists read like [Preparing, TRACK_CHANGED,
				// NOW_PLAYING_TEXT_CHANGED, Playing].
				sent.add(state != null ? state : error != null ? "ERROR " + error : action);
			}
		}, filter);
		// the four arrays are parallel, one entry per track, so index 0 is Gending 1 and index 1
		// is Gending 2.
		playlist = new Playlist.PlaylistBuilder("Audio216412/playlist_8", OWNER).addTracks(new String[] { "/cache/gending_1.mp3", "/cache/gending_2.mp3" },
				new String[] { "Gending 1", "Gending 2" }, new String[] { "", "" }, new String[] { "audio", "audio" }).build();
		// what a screen does once bound: takes the service from the binder and hands it its playlist
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// the binder carries a reference to the service, and the tests work on that same instance,
		// as a screen does once bound.
		service = (AudioService) ((ServiceBinder) created.onBind(new Intent(NS + "audio.action.START"))).serviceRef.get();
		service.setPlaylist(playlist);
		// each track starts from its beginning unless a test sets another position, as at 141.
		service.startPosition = 0;
		service.setAutoStart(false);
	}

	/**
	 * a trackIndex of -1 leaves the extra out, so the service acts on its current track; idling
	 * once without moving the clock delivers the queued broadcasts while the playback position
	 * stays put.
	 */
	private void send(String action, int trackIndex) {
		sent.clear();
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex >= 0)
			intent.putExtra(NS + "extra.TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * the player's position follows the simulated clock, so 1000 ms leaves a track at 1000 and
	 * 3000 ms reaches the end of a 3 s track.
	 */
	private void playFor(long millis) {
		sent.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playStartsTheTrackWithItsNotification() {
		send(service.getPlayAction(), 0);
		// Playing already follows in the same idle because the zero preparation delay completes
		// prepare at once.
		assertEquals("[Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, Playing]", sent.toString());
		assertEquals("Gending 1", service.getNowPlayingText());
		assertEquals(3000, service.getDuration());
		playFor(1000);
		assertEquals(1000, service.getPosition());
		// the playlist keeps its own record of the current index and player state, next to the
		// service's.
		assertTrue(service.isPlaying() && playlist.isCurrentIndex(0) && playlist.playerState == AudioService.PlaybackState.Playing);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Gending 1", shadowOf(notification).getContentText());
		assertEquals(OWNER, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pauseThenPlayResumesAndStopDropsTheNotification() {
		send(service.getPlayAction(), 0);
		playFor(1000);
		send(service.getPauseAction(), -1);
		assertEquals("[Paused]", sent.toString());
		// a second spent paused does not move the position, so the resumed track reports 1000 and
		// not 2000.
		playFor(1000);
		// a play for the paused current track resumes it: only Playing is sent, with no Preparing.
		send(service.getPlayAction(), 0);
		assertEquals("[Playing]", sent.toString());
		assertEquals(1000, service.getPosition());
		send(service.getStopAction(), -1);
		assertEquals("[Stopped]", sent.toString());
		assertFalse(service.hasTrack());
		// after stop the service holds no track and reports position -1.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylistWrappingOnlyWhenRepeatingAll() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("Gending 2", service.getNowPlayingText());
		assertTrue(service.isPlaying() && playlist.isCurrentIndex(1));
		// with repeat off, next on the last track sends nothing and stays there; prev on the first
		// does the same at 130.
		send(service.getNextAction(), -1);
		assertEquals("[]", sent.toString());
		send(service.getPrevAction(), -1);
		assertEquals("Gending 1", service.getCurrentItem().title);
		send(service.getPrevAction(), -1);
		assertTrue(sent.isEmpty() && playlist.isCurrentIndex(0));
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// with ALL_TRACKS, prev from index 0 wraps to index 1, the last, and next from there wraps
		// back to 0.
		send(service.getPrevAction(), -1);
		assertEquals("Gending 2", service.getNowPlayingText());
		send(service.getNextAction(), -1);
		assertEquals("Gending 1", service.getNowPlayingText());
	}

	@Test
	public void aStartPositionHoldsOnlyForTheTrackItWasSetFor() {
		service.startPosition = 1500;
		send(service.getPlayAction(), 0);
		// 1500 ms is applied to the track played with it, but the next track starts at 0.
		assertEquals(1500, service.getPosition());
		send(service.getNextAction(), -1);
		assertEquals(0, service.getPosition());
	}

	@Test
	public void anEndedTrackGoesOnAsRepeatSays() {
		send(service.getPlayAction(), 0);
		// 3000 ms plays track 1 to its end, and the default repeat mode goes on to track 2, whose
		// start sends the whole Preparing-to-Playing sequence again.
		playFor(3000);
		assertEquals("[Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, Playing]", sent.toString());
		assertEquals("Gending 2", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playFor(3000);
		// ONE_TRACK prepares the same track again and stays on index 1.
		assertTrue(sent.contains("Preparing") && service.isPlaying() && playlist.isCurrentIndex(1));
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playFor(3000);
		assertEquals("Gending 1", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// with repeat off, 6000 ms plays index 0 to its end, then index 1 to its end, and then the
		// service stops because nothing follows the last track.
		playFor(6000);
		assertTrue(sent.contains("Stopped") && service.isStopped());
	}

	@Test
	public void aTrackThatCannotBePlayedGivesAnError() {
		// fails to prepare
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/gending_2.mp3"), new ShadowMediaPlayer.MediaInfo(3000, -1));
		send(service.getPlayAction(), 1);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		shadowOf(Looper.getMainLooper()).idle();
		// the failure stops the service first and then reports an error naming the track's title.
		assertEquals("[Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, Stopped, ERROR Unable to play Gending 2]", sent.toString());
		// cannot be opened: a file the player refuses, an asset the app lacks
		ShadowMediaPlayer.addException(DataSource.toDataSource("/cache/gending_1.mp3"), new IOException("unreadable"));
		send(service.getPlayAction(), 0);
		assertEquals("[Stopped, ERROR Unable to play Gending 1]", sent.toString());
		// null description and type arrays are accepted by the builder.
		service.setPlaylist(new Playlist.PlaylistBuilder("x", OWNER).addTracks(new String[] { "missing.mp3" }, new String[] { "Missing" }, null, null).build());
		send(service.getPlayAction(), 0);
		assertEquals("[Stopped, ERROR Unable to play Missing]", sent.toString());
		// none of these failures put the service in the foreground with a notification.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aPlayForAPlaylistTheServiceLacksHasItsManagerLoadIt() throws Exception {
		// e.g. a finished download's PLAY after the service lost the screen's playlist
		new Playlist.PlaylistFile(playlist).save(app, "Audio216412_playlist.json");
		service.setPlaylist(null);
		// the intent names the playlist by id and gives the manager's action prefix and a
		// PendingIntent that starts the manager's load for the saved file.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(NS + "extra.TRACK_INDEX", 1)
				.putExtra(NS + "extra.PLAYLIST_ID", playlist.id).putExtra(NS + "extra.TITLE", "Gending 2")
				.putExtra(NS + "extra.PLAYLIST_MANAGER_PREFIX", Audio216412_PlaylistManager.getActionPrefix())
				.putExtra(NS + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, Audio216412_PlaylistManager.createLoadIntent(app, "Audio216412_playlist.json"), 0));
		service.onStartCommand(play, 0, 1);
		// lacking that playlist, the service started the manager's load; the test runs it on the
		// manager and idles, so the loaded playlist reaches the service, which then plays index 1.
		Intent load = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Audio216412_PlaylistManager.class).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(1));
		assertEquals("Gending 2", service.getCurrentItem().title);
	}
}
