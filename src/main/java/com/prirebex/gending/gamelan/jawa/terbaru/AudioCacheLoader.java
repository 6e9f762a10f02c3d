/*
 * Runs on IntentService's worker thread. It reads the cache map file named by the FILENAME extra
 * from app-private storage into a fresh map sized by defaultCacheSize, registers that map with
 * AudioCacheService under the same name, and answers with a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

// loads the cache map file FILENAME into AudioCacheService.putCacheMap; broadcasts LOADED, FILE_NOT_FOUND or ERROR
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
		String result = "LOADED";
		if (filename == null || !getFileStreamPath(filename).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			// Even with no delete listener, a file with more lines than the capacity evicts items
			// while it is read and deletes their cache files.
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try {
				InputStream stream = openFileInput(filename);
				try {
					cacheMap.read(stream);
				} finally {
					stream.close();
				}
				AudioCacheService.putCacheMap(filename, cacheMap);
			} catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// echoes FILENAME and MERGE_AND_DELETE
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
