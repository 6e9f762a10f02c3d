/*
 * Lists what the audio cache offers its clients: item lookups and updates by key, file paths in
 * the cache directory, and starting, queuing or cancelling downloads.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.PendingIntent;

import com.prirebex.gending.gamelan.jawa.terbaru.CacheItem.CacheItemStatus;

// what the audio cache offers its clients (implemented by AudioCacheService)
public interface AudioCacheController {

	/**
	 * AudioCacheMap.setStatus calls this outside the map's lock, and only when a key's status
	 * actually changes.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItemStatus status);
	}

	boolean deleteCacheFile(String from);

	CacheItem getCacheItem(String url);

	boolean containsItem(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	String getFileName(String key);

	void setItemFlag(String key, boolean flag);

	void setItemSize(String key, int size);

	void setItemStatus(String key, CacheItemStatus status);

	void setItemStatusWithSize(String key, int size, CacheItemStatus status);

	void selectCacheFile(String filename);

	String getCacheDirectory();

	boolean download(String downloadUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean enqueueDownload(String downloadUri);

	void cancelDownload(String cancelUri);
}
