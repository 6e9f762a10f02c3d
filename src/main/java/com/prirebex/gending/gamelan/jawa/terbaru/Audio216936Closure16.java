package com.prirebex.gending.gamelan.jawa.terbaru;

/**
 * Handles callbacks that happen when a track's metadata is fetched.
 */
final class Audio216936Closure16 implements StreamInfoTask.LoadCallback {
	/**
	 * The activity that shows the track info.
	 */
	final Audio216935 activity;

	/**
	 * Item for which track info is sought
	 */
	final AudioItem item;

	/**
	 * Creates an appropriate callback to handle the case when
	 * a track's metadata is fetched.
	 *
	 * @param activity
	 * @param item
	 */
	Audio216936Closure16(Audio216935 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Handles the successful retrieval of stream metadata.
	 * @param metadata Parsed stream metadata
	 */
	@Override
	public final void onLoaded(StreamMetadata metadata) {
		// Shows the item together with the fetched metadata in the activity.
		this.activity.showTrackInfo(item, metadata);
	}

	/**
	 * Handles errors that occurred while trying to retrieve the metadata
	 * of a stream.
	 * @param url Address whose metadata could not be retrieved.
	 * @param code Code of the error.
	 */
	@Override
	public final void onError(String url, int code) {
		// Only HTTP and not-status errors record the address; other error codes are ignored and
		// nothing is shown to the user.
		if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS) {
			// Remember the failing address
			activity.lastBadHtml = url;
		}
	}

}
