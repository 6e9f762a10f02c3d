/*
 * Passes stream-metadata results for one item back to the activity: a successful load goes to
 * showTrackInfo, while an error only updates lastBadHtml and shows nothing.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class TrackLoadListener implements StreamInfoTask.LoadCallback {
	final Audio216935 audio;
	final AudioItem item;

	TrackLoadListener(final Audio216935 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int code) {
		// keep the response only for these two error codes
		switch (code) {
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_NOT_STATUS:
				// Any other code falls out of the switch with no effect.
				audio.lastBadHtml = url;
		}
	}

	@Override
	public final void onLoaded(final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
