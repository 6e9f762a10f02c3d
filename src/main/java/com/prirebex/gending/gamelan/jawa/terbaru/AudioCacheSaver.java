/*
 * On IntentService's worker thread and in the foreground, writes the map that AudioCacheService
 * holds under the FILENAME extra to the app-private file of that name. It replies with a local
 * broadcast ending in SAVED or ERROR that carries FILENAME. A name with no map in memory gives
 * ERROR and leaves the file untouched.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// saves the cache map AudioCacheService holds for FILENAME to that file; broadcasts SAVED or ERROR
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started as a foreground service
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (cacheMap != null) {
			try {
				saveTo(this, filename, cacheMap);
				result = "SAVED";
			} catch (IOException ignored) {
			}
		}
		Intent reply = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * AudioCacheUpdater uses this too. MODE_PRIVATE replaces any earlier content of the file, and
	 * the stream is closed even when write fails.
	 */
	static void saveTo(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
		OutputStream stream = context.openFileOutput(filename, MODE_PRIVATE);
		try {
			cacheMap.write(stream);
		} finally {
			stream.close();
		}
	}
}
