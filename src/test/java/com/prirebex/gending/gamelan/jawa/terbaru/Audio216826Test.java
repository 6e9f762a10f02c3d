/*
 * tests the screen from end to end under Robolectric. It opens the screen the way the launcher
 * does, and it hands out one AudioService and one AudioCacheService, created per test, as the
 * binders the screen binds to. Started services do not run on their own here, so run() drains
 * every started intent and feeds the playback ones straight into the service's onStartCommand. It
 * idles the main looper between intents so replies reach the screen. sent(), ringtones() and
 * prefs() read back what the screen asked for, and shows() reads the player bar as one string.
 * close() tears down every screen opened, and a test may call it part way.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// the "Gamelan Favourites" screen, opened from the launcher, playing through a bound AudioService
@RunWith(RobolectricTestRunner.class)
public class Audio216826Test {

	/**
	 * prefix of the app's action, extra and preference names, e.g. NS + "audio.action.START".
	 */
	private static final String NS = "com.prirebex.gending.gamelan.jawa.terbaru.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * one track description for every source: 61000 ms long, shown as 1:01, with no preparation
	 * delay; it is a field so a test can schedule an error on it before opening.
	 */
	private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(61000, 0);
	/**
	 * the one playback service of a test; every screen opened binds to this same instance, so its
	 * playlist and state outlive a screen that is closed and opened again.
	 */
	private AudioService service;
	/**
	 * every screen controller built, in order, so that close() can end each one, including the
	 * first when open() runs twice.
	 */
	private final List<ActivityController<Audio216826>> opened = new ArrayList<>();
	private Audio216826 screen;
	/**
	 * every intent handed out by run(), the playback service's included, in start order; sent()
	 * and ringtones() filter it.
	 */
	private final List<Intent> started = new ArrayList<>();

	@Before
	public void setUp() {
		// the device: every track lasts 1:01, external storage is mounted
		ShadowMediaPlayer.setMediaInfoProvider(source -> media);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = Robolectric.buildService(AudioService.class).create().get();
		// the shadow gives this binder to a bindService call whose intent matches this one, with
		// action NS + "audio.action.START" and the AudioService component; the cache below is
		// matched on its plain component intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(NS + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), service.onBind(null));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	// starts the launcher, taps this screen's entry and opens the screen it starts
	private void open() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		((ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(1).performClick();
		// the screen is built from the very intent the dashboard started, so it receives whatever
		// extras the launcher put there.
		opened.add(Robolectric.buildActivity(Audio216826.class, shadowOf(dashboard).getNextStartedActivity()).setup());
		screen = opened.get(opened.size() - 1).get();
		// delivers the intents the screen started while being created and bound.
		run();
	}

	// leaves the screens opened, so that they stop listening to the service
	@After
	public void close() {
		// pause, stop then destroy follows a user leaving; each screen unbinds both services on
		// the way.
		for (ActivityController<Audio216826> controller : opened)
			controller.pause().stop().destroy();
		// cleared so that a test that called close() itself is not torn down twice by @After.
		opened.clear();
	}

	// lets posted work run, hands the service the intents sent to it; started keeps the other services' intents
	private void run() {
		// idling first lets posted work start its services before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// reads until the queue is empty, so intents started while handling one are handled in the
		// same call.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				// Robolectric does not run the service, so its intent is delivered here by hand,
				// always with start id 1; the idle after it lets the service's replies reach the
				// screen before the next intent.
				service.onStartCommand(intent, 0, 1);
				shadowOf(Looper.getMainLooper()).idle();
			}
			started.add(intent);
		}
	}

	// the playback actions sent to the service, in order, with their track index
	private String sent() {
		List<String> found = new ArrayList<>();
		for (Intent intent : started) {
			// keeps the part after the last dot, so NS + "audio.action.PLAY" gives "PLAY"; an
			// intent without an action gives "".
			String action = intent.getAction() != null ? intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) : "";
			// START is left out because it is the bind action, not a request; a request with no
			// track index reads -1, e.g. "PAUSE -1".
			if (intent.getAction() != null && intent.getAction().startsWith(NS + "audio.action.") && !action.equals("START"))
				found.add(action + " " + intent.getIntExtra(NS + "extra.TRACK_INDEX", -1));
		}
		return found.toString();
	}

	private View row(int index) {
		// counts rows from the top within the recycler's first child, as they are laid out now.
		return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * reads e.g. "Favourite 2 0:00/1:01 pause" while playing; " pause" means the pause button is
	 * showing and " play" means the play button is.
	 */
	private String shows() {
		View root = screen.getWindow().getDecorView();
		return text(root, R.id.track_title) + " " + text(root, R.id.time_current) + "/" + text(root, R.id.time_total)
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : "")
				+ (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " play" : "");
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	// long-presses a track's row and picks the context menu entry with that title
	private void contextMenu(int index, String entry) {
		// the long press opens the context menu as an AlertDialog whose list items are MenuItems.
		row(index).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// clicks each entry whose title equals entry, and nothing if none does.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (entry.equals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString()))
				shadowOf(menu).clickOnItem(i);
		run();
	}

	// the tracks and sound types handed to the ringtone service
	private String ringtones() {
		// run() first, so starts still queued are in started before it is read.
		run();
		List<String> set = new ArrayList<>();
		for (Intent intent : started)
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				AudioItem item = intent.getParcelableExtra(NS + "SetRingtoneService.AUDIO_ITEM");
				// the type is RingtoneManager's constant: 1 ringtone, 2 notification, 4 alarm, and
				// 0 when the extra is missing.
				set.add(item.uri + " " + intent.getIntExtra(NS + "SetRingtoneService.RINGTONE_TYPE", 0));
			}
		return set.toString();
	}

	private String prefs() {
		// the modes live in one preferences file under NS + "AudioActivity"; a missing mode reads
		// as "".
		SharedPreferences prefs = app.getSharedPreferences(NS + "AudioActivity", Context.MODE_PRIVATE);
		return prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", "");
	}

	@Test
	public void opensWithItsTracksAndNothingPlaying() {
		open();
		assertEquals("Gamelan Favourites", screen.getTitle().toString());
		String[] titles = { "Favourite 1", "Favourite 2", "Favourite 3", "Gamelan Radio" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], text(row(i), R.id.title_text));
		assertEquals("Live gamelan stream", text(row(3), R.id.description_text));
		// before any tap the bar shows the placeholder title, zero times and the play button.
		assertEquals("No track 0:00/0:00 play", shows());
	}

	@Test
	public void tappingATrackPlaysIt() {
		open();
		row(1).performClick();
		run();
		assertEquals("[PLAY 1]", sent());
		assertEquals("Favourite 2 0:00/1:01 pause", shows());
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		// after 2.5 s of playback the time shows whole seconds, 0:02, and the seek bar counts
		// milliseconds, so 2500 / 1000 gives 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("Favourite 2 0:02/1:01 pause", shows());
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
	}

	@Test
	public void leavingReleasesTheServicesAndComingBackShowsThePlayingTrack() {
		open();
		row(2).performClick();
		run();
		// ended part way; close() clears opened, so the @After call finds nothing left.
		close();
		// two connections, one to each service bound in setUp.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		open();
		// the new screen finds the service still playing index 2 and shows it with the pause
		// button.
		assertEquals("Favourite 3 0:00/1:01 pause", shows());
		assertTrue(row(2).isActivated());
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheError() {
		// an error with what 1 and extra 0, 500 ms into playback; the 1 s idle below lets it fire.
		media.scheduleErrorAtOffset(500, 1, 0);
		open();
		row(0).performClick();
		run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(app.getString(R.string.playback_error, "Favourite 1") + " 0:00/1:01 play", shows());
	}

	@Test
	public void buttonsDriveTheServiceAndWithNothingPlayingMoveTheCurrentRow() {
		// the service holds another screen's playlist: this screen's buttons only move its current row
		service.setPlaylist(new Playlist.PlaylistBuilder("Audio216412/playlist_8", NS + "Audio216412")
				.addTracks(new String[] { "gending_1.mp3" }, new String[] { "Gending 1" }, new String[] { "" }, new String[] { "audio" }).build());
		open();
		// the row starts at 0, next makes it 1, next 2, and prev brings it back to 1, with no
		// request sent; play then sends PLAY 1 for Favourite 2; pause, next and prev go to the
		// service without a track index, so next plays Favourite 3 and two prevs reach Favourite
		// 1.
		click(R.id.next);
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		click(R.id.next);
		click(R.id.prev);
		assertTrue(row(1).isActivated());
		assertEquals("[]", sent());
		click(R.id.play);
		assertEquals("Favourite 2 0:00/1:01 pause", shows());
		click(R.id.pause);
		assertEquals("Favourite 2 0:00/1:01 play", shows());
		assertTrue(service.isPaused());
		click(R.id.next);
		assertEquals("Favourite 3 0:00/1:01 pause", shows());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Favourite 1 0:00/1:01 pause", shows());
		assertEquals("[PLAY 1, PAUSE -1, NEXT -1, PREVIOUS -1, PREVIOUS -1]", sent());
	}

	@Test
	public void shuffleAndRepeatCycleAreKeptAndApplyToTheServicesPlaylist() {
		open();
		// each tap moves repeat one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
		// toast each time, and the service's repeat mode follows.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaylist().playbackMode);
		// after three taps repeat is OFF again, while shuffle was stored as SHUFFLE.
		assertEquals("SHUFFLE OFF", prefs());
		// the options menu sets them too, and a screen opened again shows them checked
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.PlaybackMode.SEQUENTIAL, service.getPlaylist().playbackMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("SEQUENTIAL ALL_TRACKS", prefs());
		// a second screen reads the same preferences; onPrepareOptionsMenu is called by hand so
		// the menu's check marks come from the stored modes.
		open();
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void optionsMenuStopsSharesAndGoesToTheCurrentTrack() {
		open();
		// the playlist has no list of tracks to expand: nothing to refresh
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		// the tapped row makes Favourite 3 the track that share names.
		row(2).performClick();
		run();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Favourite 3", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		run();
		assertTrue(service.isStopped());
		// after stop the title is empty, so the string starts with a space, and the total time
		// stays 1:01.
		assertEquals(" 0:00/1:01 play", shows());
	}

	@Test
	public void trackInfoShowsTheTracksDetails() {
		open();
		contextMenu(0, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Favourite 1", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Javanese gamelan", text(info.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void setAsRingtoneAsksForPermissionsThenStartsTheRingtoneService() {
		// system settings may not be changed yet: the screen asks, then opens the settings screen
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED for OP_WRITE_SETTINGS leaves the app unable to write system settings, so
		// setting a ringtone asks first.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		contextMenu(2, "Set as ringtone");
		assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// the positive button sends the user to the system's write-settings screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// allowed there; then the storage permission is asked for
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// the result code is 0, RESULT_CANCELED; the storage request that follows comes from the
		// op now being allowed.
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// nothing reaches the ringtone service while storage permission is missing.
		assertEquals("[]", ringtones());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the grant lets the pending request for row 2 go out (favourite_3.mp3 as ringtone, type
		// 1), which is why it comes first below.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// with both granted, notification and alarm sounds start the service at once
		contextMenu(0, "Set as notification sound");
		contextMenu(1, "Set as alarm sound");
		// in start order: the granted ringtone, then notification (2) and alarm (4).
		assertEquals("[favourite_3.mp3 1, favourite_1.mp3 2, favourite_2.mp3 4]", ringtones());
	}

	@Test
	public void aLiveStreamCannotBeSetAsARingtone() {
		// storage is granted, so only the track being a live stream stops the request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		contextMenu(3, "Set as ringtone");
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", ringtones());
	}

	@Test
	public void shareSendsTheTrack() {
		open();
		contextMenu(1, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		// shared as plain text, with the title inside the sentence.
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Favourite 2", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
