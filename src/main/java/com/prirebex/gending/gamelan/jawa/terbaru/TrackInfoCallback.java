package com.prirebex.gending.gamelan.jawa.terbaru;

// receives a track's tags on the UI thread; null when they could not be read
public interface TrackInfoCallback {
	/**
	 * Implementations must handle a null argument, which means the tags could not be read.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
