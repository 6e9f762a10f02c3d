package com.prirebex.gending.gamelan.jawa.terbaru;

// one entry of the audio cache: its file in the cache directory, size, status and whether the file is held (pinned)
public class CacheItem {

	public enum CacheItemStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String fileName = "";
	public int size;
	public boolean pinned;
	public CacheItemStatus status = CacheItemStatus.NONE;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
