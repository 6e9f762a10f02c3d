/*
 * tests the second launcher screen the way a user drives it, with one AudioService and one
 * AudioCacheService per test as the binders it gets; both are destroyed after each test.
 * Robolectric does not run started services, so sent() takes started intents off the queue, hands
 * each playback intent to onStartCommand and reports it as a short string. startedService() looks
 * for another service's intent, and both helpers consume what they read. Context menus are built
 * straight from a row and dispatched to the screen without showing a dialog, and options are
 * driven through onOptionsItemSelected.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

// the "Javanese Songs" screen opened from the launcher, bound to the playback and cache services
@RunWith(RobolectricTestRunner.class)
public class Audio216935Test {

	/**
	 * prefix of action, extra and preference names.
	 */
	private static final String NS = "com.prirebex.gending.gamelan.jawa.terbaru.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * controllers are kept so close() can destroy both services after each test.
	 */
	private ServiceController<AudioService> playback;
	private ServiceController<AudioCacheService> cache;
	private AudioService service;
	private ActivityController<Audio216935> controller;
	private Audio216935 screen;

	@Before
	public void setUp() {
		// the device's player opens every track: 65 s long, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		playback = Robolectric.buildService(AudioService.class).create();
		service = playback.get();
		// matched on the component alone, so any bind intent naming AudioService gets this binder;
		// the cache is matched on its explicit intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	// the user leaves the screen, the services end: none of them stays registered for the next test's broadcasts,
	// and the cache's map (a static) goes too
	@After
	public void close() {
		// null when the test never opened the screen.
		if (controller != null)
			controller.pause().stop().destroy();
		playback.destroy();
		cache.destroy();
		// storing null clears the static map under that name, so the next test starts with no
		// entries.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	// as the launcher opens it: the screen's row on the dashboard
	private void open() {
		Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		// entry 2 of the dashboard opens this screen.
		rows(dashboard).getChildAt(2).performClick();
		controller = Robolectric.buildActivity(Audio216935.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		// hands the service what the screen started during setup and drops the result.
		sent();
	}

	private static ViewGroup rows(Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	// what the screen asked of the playback service since the last call (e.g. "PLAY 1"), each run on the service
	private String sent() {
		ArrayList<String> actions = new ArrayList<>();
		// reads until the queue is empty; intents for other services are taken off and dropped, so
		// a test that wants one reads it with startedService before calling sent().
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (!intent.getComponent().getClassName().equals(AudioService.class.getName()))
				continue;
			int index = intent.getIntExtra(NS + "extra.TRACK_INDEX", -1);
			// e.g. NS + "audio.action.PLAY" with track index 1 gives "PLAY 1"; with no index it
			// gives just "NEXT".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (index >= 0 ? " " + index : ""));
			// delivered by hand with start id 1, then idled so the service's replies reach the
			// screen before the next intent.
			service.onStartCommand(intent, 0, 1);
			idle();
		}
		return actions.toString();
	}

	private Intent startedService(Class<?> type) {
		// intents before the match are consumed and lost; it returns null once the queue is empty,
		// which the tests use to show nothing was started.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(type.getName()))
				return intent;
		}
		return null;
	}

	// long press on a track's row, then the menu entry with that title
	private void select(int row, String title) {
		// filling a builder with the row's context menu gives the same entries as a long press
		// without any dialog; each entry with that title goes to onContextItemSelected.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows(screen).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title))
				screen.onContextItemSelected(menu.getItem(i));
		}
		idle();
	}

	private String shared() {
		// consumes the next started activity, which must be a send intent.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensFromTheLauncherWithItsTracksAndNoTrack() {
		open();
		assertEquals("Javanese Songs", screen.getTitle().toString());
		String[] titles = { "Tembang 1", "Tembang 2", "Tembang 3", "Tembang radio" };
		// exactly four rows.
		assertEquals(titles.length, rows(screen).getChildCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) rows(screen).getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void tappingATrackPlaysItAndShowsItsProgress() {
		open();
		rows(screen).getChildAt(1).performClick();
		assertEquals("[PLAY 1]", sent());
		assertEquals("Tembang 2", text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertEquals("1:05", text(R.id.time_total));
		// after 2.5 s the time shows whole seconds while the seek bar counts milliseconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
		assertTrue(rows(screen).getChildAt(1).isActivated());
	}

	@Test
	public void buttonsDriveTheServiceOrElseMoveTheCurrentRow() {
		// the service holds another screen's playlist: previous/next only move this screen's current row
		service.setPlaylist(new Playlist.PlaylistBuilder("Audio216412/playlist_8", NS + "Audio216412").addTracks(new String[] { "gending_1.mp3" }, null, null, null).build());
		open();
		// the current row moves 0 to 1 to 2 and back to 1, and nothing is sent.
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals("[]", sent());
		assertTrue(rows(screen).getChildAt(1).isActivated() && !rows(screen).getChildAt(0).isActivated());
		// play takes the service over from the current row on
		click(R.id.play);
		// play sends the current row's index; next, previous and pause below carry none.
		assertEquals("[PLAY 1]", sent());
		assertEquals("Tembang 2", service.getNowPlayingText());
		click(R.id.next);
		assertEquals("[NEXT]", sent());
		assertEquals("Tembang 3", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("[PREVIOUS]", sent());
		click(R.id.pause);
		assertEquals("[PAUSE]", sent());
		assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
		assertEquals("Tembang 2", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatCycleAreKeptAndApplyToTheServicesPlaylist() {
		open();
		SharedPreferences prefs = app.getSharedPreferences(NS + "AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaybackMode());
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		// each repeat tap steps OFF to ONE_TRACK to ALL_TRACKS to OFF; the toast, the stored name
		// and the service's mode are checked at each step.
		for (int i = 0; i < modes.length; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], service.getRepeatMode());
		}
		// the options menu sets them too
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaybackMode.SEQUENTIAL, service.getPlaybackMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void optionsMenuStopsSharesAndGoesToTheCurrentTrack() {
		open();
		rows(screen).getChildAt(1).performClick();
		sent();
		Menu menu = shadowOf(screen).getOptionsMenu();
		// the playlist lists no list of tracks: nothing to refresh
		assertNull(menu.findItem(R.id.refresh));
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.share)));
		assertEquals("Listening to Tembang 2", shared());
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		// stop goes out as STOP with no index, and the bar returns to the play button at 0:00.
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.stop)));
		assertEquals("[STOP]", sent());
		assertTrue(service.isStopped() && shown(R.id.play) && !shown(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void trackInfoShowsTheTracksTitleAndDescription() throws Exception {
		open();
		select(0, "Track info");
		// the tags are read in the background
		if (screen.metadataTask != null)
			((AsyncTask<?, ?, ?>) screen.metadataTask).get(20, TimeUnit.SECONDS);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && screen.trackInfoShowing);
		assertEquals("Tembang 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Javanese song", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// the asset has no tags
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertNull(screen.metadataTask);
		assertNull(screen.pendingTrackItem);
	}

	@Test
	public void aTrackBecomesASoundOnceStorageMayBeWrittenButALiveStreamNever() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		select(1, "Set as ringtone");
		// without storage permission the screen asks for it and starts no ringtone service.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(startedService(SetRingtoneService.class));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the grant lets the pending request go out: row 1, tembang_2.mp3, as TYPE_RINGTONE.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = startedService(SetRingtoneService.class);
		assertEquals("tembang_2.mp3", ((AudioItem) set.getParcelableExtra(NS + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(NS + "SetRingtoneService.RINGTONE_TYPE", -1));
		// permission granted: at once
		select(2, "Set as alarm sound");
		set = startedService(SetRingtoneService.class);
		assertEquals("tembang_3.mp3", ((AudioItem) set.getParcelableExtra(NS + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(NS + "SetRingtoneService.RINGTONE_TYPE", -1));
		// row 3 is the stream, so there is only a toast and no service.
		select(3, "Set as notification sound");
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertNull(startedService(SetRingtoneService.class));
	}

	@Test
	public void shareSendsTheTracksTitleAndAStreamsAddress() {
		open();
		select(0, "Share");
		assertEquals("Listening to Tembang 1", shared());
		select(3, "Share");
		// for the stream the shared text adds its address after the title.
		assertEquals("Listening to Tembang radio http://radio.gamelan.example:8000/", shared());
	}
}
