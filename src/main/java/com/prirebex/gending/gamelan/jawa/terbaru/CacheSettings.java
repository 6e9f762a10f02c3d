package com.prirebex.gending.gamelan.jawa.terbaru;

// the audio cache's settings; no preference screen changes them, so they keep their defaults
public class CacheSettings {

	// downloaded files are kept between runs
	static boolean keepCachedFiles() {
		return true;
	}

	// queued downloads are resumed when a screen syncs its playlist with the cache
	static boolean isAutoDownloadEnabled() {
		return true;
	}

	// the cache service downloads and deletes files
	static boolean isCacheEnabled() {
		return true;
	}
}
