package com.prirebex.gending.gamelan.jawa.terbaru;

final class TrackLoadListener implements StreamInfoTask.LoadCallback {
	final Audio216935 audio;
	final AudioItem item;

	TrackLoadListener(final Audio216935 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// keep the response only for these two error codes
		switch (statusCode) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
		}
	}

	@Override
	public final void onLoaded(final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
