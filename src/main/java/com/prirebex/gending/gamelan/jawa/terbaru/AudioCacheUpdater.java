/*
 * Records a finished download in a saved cache map. It takes the map AudioCacheService holds under
 * AUDIO_CACHE_FILENAME, or else builds one from that file, or else starts an empty one. It then
 * sets KEY's file name, pinned flag and DOWNLOADED status and writes the map back through
 * AudioCacheSaver.saveTo. An intent with any other action is ignored and gets no broadcast. The
 * reply is a local broadcast ending in SAVED or ERROR that echoes the request's extras.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.prirebex.gending.gamelan.jawa.terbaru.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

// SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME and saves it; broadcasts SAVED or ERROR
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started as a foreground service
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.KEY");
		String path = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PATH");
		String result = "SAVED";
		try {
			// the map in memory, else the one in the file
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				if (getFileStreamPath(filename).exists()) {
					InputStream stream = openFileInput(filename);
					try {
						cacheMap.read(stream);
					} finally {
						stream.close();
					}
				}
			}
			// Only the last path segment is stored, so "/x/cache/song.mp3" gives "song.mp3";
			// getFilePath later resolves the name against the cache directory.
			cacheMap.setFileName(key, new File(path).getName());
			cacheMap.setDownloaded(key, true);
			// setStatus also tells the map's status listener, when one is set and the status has
			// changed.
			cacheMap.setStatus(key, CacheItemStatus.DOWNLOADED);
			AudioCacheSaver.saveTo(this, filename, cacheMap);
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
