/*
 * Robolectric tests of Audio216412, reached the way a user reaches it: by tapping the first row of
 * the Dashboard. Each test calls open(), which binds the screen to a real AudioService instance
 * that the test keeps and inspects. Start intents go nowhere by themselves: deliver() and next()
 * idle the main looper and hand each started intent to the playlist manager or to that service.
 * Assertions then read the screen's views, the service state, saved preferences, toasts and
 * dialogs. Setup that must be in place before the screen loads, such as an unbindable service or a
 * saved playlist, is done before open().
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

// Audio216412 opened from the launcher, its intents delivered to its services as the system would
@RunWith(RobolectricTestRunner.class)
public class Audio216412Test {

	/**
	 * package prefix of the actions, extras and preference names the assertions compare against
	 */
	private static final String NS = "com.prirebex.gending.gamelan.jawa.terbaru.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio216412> controller;
	private Audio216412 screen;

	private void open() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// every media source reports a duration of 3000 ms, which the screen shows as "0:03"
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// binding to AudioService returns this same instance, so the service the screen drives is
		// the one the tests inspect
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
		Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
		row(dashboard, 0).performClick();
		// the activity is built from the intent the Dashboard row started, so it gets the same
		// extras as on a device
		controller = Robolectric.buildActivity(Audio216412.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		// runs the playlist load the new screen starts, so its rows exist when open returns
		deliver();
	}

	// runs the intents the screen started on its services; returns the last one
	private Intent deliver() {
		Intent last = null;
		// each round idles the main looper and then takes the next started service intent; intents
		// for other services are taken and not run, but still count as the last one
		for (Intent intent; (intent = next()) != null; last = intent) {
			// each playlist manager intent gets a fresh manager instance, while AudioService
			// intents all go to the one bound instance
			if (intent.getComponent().getClassName().endsWith("_PlaylistManager"))
				Robolectric.buildService(Audio216412_PlaylistManager.class).create().get().onHandleIntent(intent);
			else if (intent.getComponent().getClassName().endsWith(".AudioService"))
				service.onStartCommand(intent, 0, 1);
		}
		// null when the screen started no service
		return last;
	}

	private Intent next() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private static View row(android.app.Activity activity, int position) {
		// rows are the children of the recycler's first child, so a position counts only rows that
		// are laid out
		return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
	}

	// the track's context menu, as a long press on its row fills it; selects the entry with the given title
	private void contextMenu(int position, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// asks the row's own context menu listener to fill the menu, as a long press would
		row(screen, position).createContextMenu(menu);
		// entries are matched by their shown title; every entry with that title is selected
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
				screen.onContextItemSelected(menu.getItem(i));
	}

	@Test
	public void showsThePlaylistAndNoTrackBeforePlaying() {
		open();
		String[] titles = { "Gending 1", "Gending 2", "Gending 3", "Gending 4" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.title_text)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		row(screen, 1).performClick();
		// the tap starts a PLAY intent without running it; the index is zero-based, so row 1 is
		// "Gending 2"
		Intent play = next();
		assertEquals(NS + "audio.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(NS + "extra.TRACK_INDEX", -1));
		service.onStartCommand(play, 0, 1);
		deliver();
		// moving the clock one second lets the screen's progress show "0:01" of "0:03"
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Gending 2", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(row(screen, 1).isActivated());
	}

	@Test
	public void buttonsDriveTheService() {
		open();
		tap(R.id.play);
		deliver();
		assertEquals("Gending 1", service.getCurrentItem().title);
		tap(R.id.pause);
		deliver();
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tap(R.id.next);
		deliver();
		assertEquals("Gending 2", service.getCurrentItem().title);
		tap(R.id.prev);
		deliver();
		assertEquals("Gending 1", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void withNothingPlayingPreviousAndNextMoveTheRow() {
		// with the service unbindable the screen has no service, so next and prev only move the
		// highlighted row: 0 to 1, to 2, back to 1, and start no intent
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
		open();
		tap(R.id.next);
		tap(R.id.next);
		tap(R.id.prev);
		assertTrue(row(screen, 1).isActivated());
		assertEquals(null, next());
	}

	@Test
	public void shuffleAndRepeatCycleAreKeptAndReachTheService() {
		open();
		Context prefs = app;
		// each tap advances the repeat mode one step, ONE_TRACK then ALL_TRACKS then OFF, and the
		// toast, the service and the saved REPEAT_MODE must all match after every step
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < toasts.length; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i].name(), prefs.getSharedPreferences(NS + "AudioActivity", 0).getString("REPEAT_MODE", ""));
		}
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaybackMode());
		// menu items set the modes directly, without the toggle order the indicators use
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.PlaybackMode.SEQUENTIAL, service.getPlaybackMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("SEQUENTIAL", prefs.getSharedPreferences(NS + "AudioActivity", 0).getString("PLAYLIST_MODE", ""));
	}

	@Test
	public void optionsMenuStopsSharesGoesToTheTrackAndRefreshes() {
		open();
		row(screen, 0).performClick();
		deliver();
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Gending 1", share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		deliver();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		menu(R.id.refresh);
		// refresh ends with an EXPAND action to the playlist manager, and the list still has four
		// rows afterwards
		assertEquals(NS + "Audio216412.PlaylistManager.action.EXPAND", deliver().getAction());
		assertEquals(4, ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());
	}

	@Test
	public void contextMenuShowsTrackInfoSetsSoundsAndShares() {
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		awaitDialog();
		assertEquals("Gending 3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
		assertEquals("Javanese gamelan", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		// WRITE_SETTINGS is granted, so the screen asks only for storage; request code 3 is the
		// one it answers to in the result call below
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent ringtone = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		// row 1 holds "gending_2.mp3", the asset the service would copy as the alarm sound
		assertEquals("gending_2.mp3", ((AudioItem) ringtone.getParcelableExtra(NS + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(RingtoneManager.TYPE_ALARM, ringtone.getIntExtra(NS + "SetRingtoneService.RINGTONE_TYPE", -1));

		contextMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Gending 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoStillLoadingWhenTheScreenTurnsShowsOnTheNewScreen() {
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		screen = controller.recreate().get();
		// as the system brings the dialog back on the new screen (Robolectric keeps no managed dialogs), before the playlist is loaded
		screen.onPrepareDialog(3, screen.onCreateDialog(3));
		deliver();
		awaitDialog();
		assertEquals("Gending 3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void aLiveStreamShowsItsStatusAndCannotBeARingtone() throws Exception {
		// port 0 takes any free port; the page gives 12 current, status 1, 30 peak, 100 max, 9
		// unique, 128 kbps and the title, which the asserts read back as "Listeners: 12 (9
		// unique)" and "128 kbps"
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>12,1,30,100,9,128,Gending Live</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			// a saved playlist with a live stream, loaded by the screen's manager
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio216412/playlist_8", NS + "Audio216412");
			builder.addTracks(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/" }, new String[] { "Gending Radio" },
					new String[] { "Live" }, new String[] { "stream" });
			// saved under the screen's playlist file before open(), so the manager loads this
			// one-track playlist instead of the four assets
			new Playlist.PlaylistFile(builder.build()).save(app, "Audio216412_playlist.json");
			open();
			contextMenu(0, R.string.audio_context_menu_track_info);
			awaitDialog();
			String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
			assertTrue(status, status.startsWith("Stream is online") && status.contains("Listeners: 12 (9 unique)") && status.contains("128 kbps"));

			shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// both permissions are granted, so the refusal toast can come only from the track
			// being a live stream
			contextMenu(0, R.string.audio_context_menu_ringtone);
			assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}

	// the track info is read in the background; waits for its dialog
	private void awaitDialog() {
		// the lookup runs on a real background thread, so this waits up to 100 rounds of 20 ms,
		// about 2 seconds, for the screen to flag the info and its dialog to show
		for (int i = 0; i < 100 && !(screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		assertTrue(screen.showingTrackInfo);
	}
}
