/*
 * opens the Gamelan Player screen from its row on the dashboard and checks the tracks, buttons,
 * menus and dialogs it shows, and the intents it sends. Both services are bound by hand, so the
 * screen talks to the very service instances the tests inspect. The screen starts services rather
 * than calling them, so run() executes the started intents: always the playlist manager's, and the
 * player's only when asked. tearDown destroys every screen and service and clears the process-wide
 * cache map, so no state carries over into the next test.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

// the Gamelan Player screen opened from the launcher; its playlist manager and the player run the intents it sends
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1607649751_1f9565ad36Test {

	private static final String NS = "com.prirebex.gending.gamelan.jawa.terbaru.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * the controllers are kept so tearDown can destroy both services.
	 */
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;
	private AudioService service;
	private Audioplayer_1607649751_1f9565ad36 screen;
	/**
	 * every screen opened in a test, since a test may open the screen again, as at 433.
	 */
	private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() {
		// the device's player knows every track: 61 s, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
		player = Robolectric.buildService(AudioService.class).create();
		service = player.get();
		// binding to the AudioService component hands back this service's own binder, so the
		// screen's calls reach the instance the tests check.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		cache = Robolectric.buildService(AudioCacheService.class).create();
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		// the cache service is bound by its intent's component in the same way.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.get().onBind(null));
	}

	// taps the screen's row on the launcher and opens what it starts
	private void open() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		((ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(3).performClick();
		// the screen is built with the very intent the dashboard started, so it gets the
		// launcher's extras.
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		opened.add(Robolectric.buildActivity(Audioplayer_1607649751_1f9565ad36.class, intent).setup());
		screen = (Audioplayer_1607649751_1f9565ad36) opened.get(opened.size() - 1).get();
	}

	// screens and services end, and the cache map the process keeps goes: the next test starts as a new process
	@After
	public void tearDown() {
		// each screen goes through pause, stop and destroy in lifecycle order before the services
		// end.
		for (ActivityController<?> controller : opened)
			controller.pause().stop().destroy();
		player.destroy();
		cache.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	// runs the intents the screen started: the playlist manager's, and the player's when asked; returns them all
	private ArrayList<Intent> run(boolean player) {
		ArrayList<Intent> started = new ArrayList<>();
		// idling first lets work the screen posted start its services before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// the looper is idled after each intent, so services started while handling one are also
		// picked up; the loop ends when no started service is left, and intents for other
		// components are only recorded.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			if (name.equals(Audioplayer_1607649751_1f9565ad36_PlaylistManager.class.getName()))
				Robolectric.buildService(Audioplayer_1607649751_1f9565ad36_PlaylistManager.class).create().get().onHandleIntent(intent);
			else if (player && name.equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, 1);
		}
		return started;
	}

	/**
	 * returns the first intent with the action, or null if none has it.
	 */
	private static Intent find(ArrayList<Intent> started, String action) {
		for (Intent intent : started)
			if (action.equals(intent.getAction()))
				return intent;
		return null;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		// a view that is INVISIBLE or GONE counts as not shown.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * the row is the child of the recycler's first child at that position.
	 */
	private View row(int position) {
		return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
	}

	/**
	 * the started intents are run with the player, so a button's effect reaches the service before
	 * the next assertion.
	 */
	private ArrayList<Intent> click(int id) {
		screen.findViewById(id).performClick();
		return run(true);
	}

	// long-presses a track and picks the context menu entry with the given title
	private void contextMenu(int position, int titleId) {
		// builds the menu a long-press on the row would show and hands the screen each item whose
		// title equals the string; with no match, nothing is selected.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId)))
				screen.onContextItemSelected(menu.getItem(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// whether the user lets the app change system settings
	private void writeSettings(int mode) {
		// the app op mode is set for this app's uid and package.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void showsItsTracksWithNoTrackBeforeAnythingPlays() {
		open();
		run(false); // the player's intents are held back: nothing plays
		String[] titles = { "Gamelan 1", "Gamelan 2", "Gamelan 3", "Gamelan radio" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
		assertEquals("Gamelan Player", screen.getTitle().toString());
		// with no track playing, the title reads "No track" and both times read 0:00.
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		run(true);
		row(1).performClick();
		Intent play = find(run(true), service.getPlayAction());
		// the index sent is the tapped row's position.
		assertEquals(1, play.getIntExtra(NS + "extra.TRACK_INDEX", -1));
		// 2500 ms in, the current time is truncated to 0:02, and the seekbar's progress in ms
		// divided by 1000 also gives 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("Gamelan 2", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("1:01", text(R.id.time_total));
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
	}

	@Test
	public void buttonsMoveTheCurrentRowThenDriveThePlayer() {
		// another screen's playlist is playing
		Playlist other = new Playlist.PlaylistBuilder("Audio216412/playlist_8", NS + "Audio216412")
				.addTracks(new String[] { "gending_1.mp3" }, new String[] { "Gending 1" }, new String[] { "" }, new String[] { "audio" }).build();
		service.setPlaylist(other);
		// another screen's one-track playlist is already playing before this screen opens.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(NS + "extra.TRACK_INDEX", 0), 0, 1);
		open();
		run(true);
		// opening the screen does not take the service over.
		assertTrue(other.sameAs((Object) service.getPlaylist()));
		// while the other playlist plays, next and prev only move the activated row: 0 to 2, then
		// back to 1.
		click(R.id.next);
		click(R.id.next);
		assertTrue(row(2).isActivated());
		click(R.id.prev);
		assertTrue(row(1).isActivated());
		assertFalse(row(2).isActivated());

		// play takes the service over with this playlist, from the current row
		assertEquals(1, find(click(R.id.play), service.getPlayAction()).getIntExtra(NS + "extra.TRACK_INDEX", -1));
		assertEquals("Gamelan 2", text(R.id.track_title));
		assertNotNull(find(click(R.id.pause), service.getPauseAction()));
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		// next and prev still reach the service after a pause, and the track ends up playing, as
		// the pause button shows.
		assertNotNull(find(click(R.id.next), service.getNextAction()));
		assertEquals("Gamelan 3", text(R.id.track_title));
		assertNotNull(find(click(R.id.prev), service.getPrevAction()));
		assertEquals("Gamelan 2", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void shuffleAndRepeatCycleAndAreKept() {
		open();
		run(true);
		// mode 0 is the private mode, in the file the screen writes its choices to.
		SharedPreferences prefs = app.getSharedPreferences(NS + "AudioActivity", 0);
		// each tap toggles shuffle, shows a toast, stores the mode's name under PLAYLIST_MODE and
		// sets it on the service.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaybackMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackMode.SEQUENTIAL, service.getPlaybackMode());

		// from OFF, three taps cycle ONE_TRACK, ALL_TRACKS and back to OFF, each stored by its
		// enum name under REPEAT_MODE.
		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < modes.length; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], service.getRepeatMode());
		}

		// the options menu sets them too, and a reopened screen keeps them
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaybackMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// the reopened screen gives the service a playlist that carries the modes chosen on the
		// first screen.
		open();
		run(true);
		assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaylist().playbackMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void optionsMenuStopsSharesGoesToTheTrackAndRefreshes() {
		open();
		run(true);
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// the share text is "Listening to" followed by the title of row 0.
		assertEquals("Listening to Gamelan 1", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen).clickMenuItem(R.id.stop);
		// the stop item sends the stop action, and the screen returns to the play button and 0:00.
		assertNotNull(find(run(true), service.getStopAction()));
		assertTrue(service.isStopped());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// with nothing playing, going to the current track only shows a toast.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		ArrayList<Intent> started = run(true);
		// refresh asks the playlist manager to expand the playlist; it keeps its four tracks and
		// the rows keep their titles.
		assertNotNull(find(started, Audioplayer_1607649751_1f9565ad36_PlaylistManager.ACTION_EXPAND));
		assertEquals(4, service.getPlaylist().size());
		assertEquals("Gamelan 3", ((TextView) row(2).findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheTracksTitleAndDescription() throws Exception {
		open();
		run(true);
		contextMenu(1, R.string.audio_context_menu_track_info);
		// the tags are read in the background
		for (int i = 0; i < 100 && screen.trackInfoLoader != null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Gamelan 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Javanese gamelan", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// an empty artist is hidden rather than shown blank.
		assertFalse(dialog.findViewById(R.id.artist_text).isShown());
		assertNull(screen.trackInfoLoader);
	}

	@Test
	public void setAsSoundAsksForPermissionThenStartsTheRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_ERRORED denies the app the right to change system settings.
		writeSettings(AppOpsManager.MODE_ERRORED);
		open();
		run(true);
		// the app may not change system settings yet: the user is asked and sent to the settings screen
		contextMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// the op is allowed before the result comes back with code 0 and no data, and the screen
		// then asks for storage.
		shadowOf(screen).receiveResult(settings, 0, null);
		// then for storage
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the grant is delivered with request code 1.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent ringtone = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		// the item sent is the row 0 track, with the ringtone type.
		assertEquals("ap751_1.mp3", ((AudioItem) ringtone.getParcelableExtra(NS + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(NS + "SetRingtoneService.RINGTONE_TYPE", -1));

		// granted: notification and alarm sounds start it at once
		contextMenu(2, R.string.audio_context_menu_notification_sound);
		ringtone = shadowOf(app).getNextStartedService();
		assertEquals("Gamelan 3", ((AudioItem) ringtone.getParcelableExtra(NS + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra(NS + "SetRingtoneService.RINGTONE_TYPE", -1));
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(app).getNextStartedService().getIntExtra(NS + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void sharesATrackButSetsNoLiveStreamAsRingtone() {
		// storage is mounted and writable, so only the stream check can stop the ringtone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		run(true);
		contextMenu(3, R.string.audio_context_menu_share);
		// a stream's share text puts its URL after the title.
		assertEquals("Listening to Gamelan radio http://radio.example.com:8000/",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(3, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		// the toast is the only result: no service is started.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
