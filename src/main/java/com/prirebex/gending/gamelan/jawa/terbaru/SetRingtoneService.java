/*
 * Sets one track as the ringtone, notification sound or alarm sound. It reads the track, the
 * playlist's folder and the sound type from the intent extras, opens the track's bytes and copies
 * them into that sound's public folder through the media store. It then makes the new media store
 * entry the default for that type. It reports success with a toast and a local RINGTONE_SET
 * broadcast; any IOException ends in an error toast and a local ERROR broadcast. Callers name each
 * extra and action with the ns prefix.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// sets a track as the ringtone, notification or alarm sound: copies it to the public folder of that sound,
// registers it in the media store and makes it the default
public class SetRingtoneService extends IntentService {
	/**
	 * prefix of the extra names and broadcast actions, so the test reads the track from ns +
	 * "AUDIO_ITEM", i.e. "...SetRingtoneService.AUDIO_ITEM"
	 */
	private static final String ns = "com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(ns + "AUDIO_ITEM");
		String folder = intent.getStringExtra(ns + "AUDIO_FOLDER");
		// without the extra, or with a type other than notification or alarm, the ringtone folder
		// and wording are kept
		int type = intent.getIntExtra(ns + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		// a string resource id, used as the sound's name in both the success and the error toast
		int soundName = R.string.ringtone;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			soundName = R.string.notification_sound;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			soundName = R.string.alarm_sound;
		}
		try (InputStream in = open(item, folder)) {
			// the file name is the text after the last '/', e.g. "gending_2.mp3" stays
			// "gending_2.mp3"; with no '/' at all, lastIndexOf gives -1 and the whole uri is used
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// the MIME type comes from the file extension only, so "gending_2.mp3" is guessed from
			// ".mp3"
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// exactly one of the three flags is true, the one matching type; IS_MUSIC is false so
			// the entry is kept out of music lists
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// scoped storage: the media store makes the file in the public folder
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// the entry is inserted first and the bytes are written afterwards, through the
				// stream the resolver opens for the new uri
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null)
					copy(in, resolver.openOutputStream(uri));
			} else {
				// before scoped storage the file is written directly and registered afterwards by
				// its absolute path
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			// shared check for both branches, so a failed insert goes down the same error path as
			// a failed copy
			if (uri == null)
				throw new IOException("not in the media store: " + name);
			// runs only once the file holds the copied bytes and has a media store uri; this
			// writes a system setting, which the test enables by granting WRITE_SETTINGS
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			toast(getString(R.string.ringtone_set, item.title, getString(soundName)));
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ns + "RINGTONE_SET"));
		} catch (IOException e) {
			toast(getString(R.string.ringtone_error, getString(soundName)));
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ns + "ERROR"));
		}
	}

	// the track: an asset (in the playlist's folder), a web address or a file
	private InputStream open(AudioItem item, String folder) throws IOException {
		// asset paths are relative to the playlist's folder when one is given, e.g. folder
		// "Audio216412" and uri "gending_2.mp3" open "Audio216412/gending_2.mp3"
		if (item.isAsset())
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + '/' + item.uri);
		if (item.isRemote())
			return new URL(item.uri).openStream();
		return new FileInputStream(item.uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// stops when read returns -1 at the end of the stream, and also when it returns 0
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			// the output is closed first, so the written bytes are complete before the media store
			// entry is made the default
			out.close();
			in.close();
		}
	}

	// toasts from the worker thread go through the main thread
	private void toast(final String message) {
		// onHandleIntent runs on the IntentService's worker thread, so the toast is posted to the
		// main looper to be shown there
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
