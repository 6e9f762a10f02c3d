package com.prirebex.gending.gamelan.jawa.terbaru;

// a running track-info lookup, which the audio screens cancel when they close its dialog
public interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);

	boolean isCancelled();
}
