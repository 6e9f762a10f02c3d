/*
 * Runs SetRingtoneService's onHandleIntent directly with an AudioItem, an audio folder extra and a
 * RingtoneManager type. Each run then checks the local broadcast, the system default sound for
 * that type, the media store entry behind it and the last toast. A readable file must end up
 * copied into the matching public folder of external storage and flagged only for its type. A path
 * that cannot be read must give ERROR, leave the default unset and show a failure toast.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

// set a track as ringtone, notification or alarm sound, with the intent the audio screens send
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Extras and broadcast actions share this prefix; the receiver strips it, so results read as
	 * RINGTONE_SET or ERROR.
	 */
	private static final String NS = "com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	// runs the intent on the service; returns the broadcasts it sent back
	private ArrayList<String> set(AudioItem item, int type) {
		final ArrayList<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(NS + "RINGTONE_SET");
		filter.addAction(NS + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction().substring(NS.length()));
			}
		}, filter);
		// AUDIO_FOLDER is empty here; the first test's item carries the full path of a file in the
		// cache folder, the second a bare file name.
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(NS + "AUDIO_ITEM", item).putExtra(NS + "AUDIO_FOLDER", "")
				.putExtra(NS + "RINGTONE_TYPE", type);
		// Called directly on the created service, so the copying and media store work run on the
		// test thread; idling the main looper then delivers the queued broadcasts.
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	@Test
	public void theTrackBecomesTheDefaultSoundOfEachType() throws Exception {
		File track = new File(app.getCacheDir(), "gending_1.mp3");
		// Three known bytes let the test check that the public copy holds the track's contents.
		Files.write(track.toPath(), new byte[] { 1, 2, 3 });
		AudioItem item = new AudioItem(track.getPath(), "Gending 1", "", AudioItem.TrackType.AUDIO);
		// The three arrays line up by index: a sound type, the public folder its copy goes to, and
		// the media store flag that must be set for it.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			// Each type is set in turn with the same item, and each call must send exactly one
			// RINGTONE_SET.
			assertEquals("[RINGTONE_SET]", set(item, types[i]).toString());
			// the default is the track's entry in the media store: the copy in the public folder, flagged for that sound
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			Cursor entry = app.getContentResolver().query(uri, null, null, null, null);
			assertTrue(entry.moveToFirst());
			File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
			// Only the flag at the same index may be 1; for the notification pass (i = 1),
			// IS_NOTIFICATION must read 1 and IS_RINGTONE and IS_ALARM must read 0.
			for (int j = 0; j < flags.length; j++)
				assertEquals(flags[j], i == j ? 1 : 0, entry.getInt(entry.getColumnIndexOrThrow(flags[j])));
			entry.close();
		}
		// Only the latest toast is checked, and alarm is the last type set.
		assertEquals("Gending 1 is now your alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anItemThatCannotBeReadGivesAnError() {
		// A bare name with no file behind it, so the service cannot read the track.
		AudioItem missing = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.AUDIO);
		assertEquals("[ERROR]", set(missing, RingtoneManager.TYPE_NOTIFICATION).toString());
		// The failed call must leave the notification default unset, so
		// getActualDefaultRingtoneUri still gives null.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("Unable to set the notification sound", ShadowToast.getTextOfLatestToast());
	}
}
