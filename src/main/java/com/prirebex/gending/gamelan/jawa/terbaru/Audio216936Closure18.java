package com.prirebex.gending.gamelan.jawa.terbaru;

/**
 * Recipient of a message to show track info that contains
 * only the item's name and description -- nothing else!
 */
final class Audio216936Closure18 implements Runnable {

	final Audio216935 activity;
	final AudioItem item;

	Audio216936Closure18(Audio216935 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same reset as the callback with track info, but only the title and description have
		// content.
		activity.removeDialog(Audio216935.DIALOG_GETTING_TRACK_INFO);

    	// Reset old views before showing the dialog again.
    	activity.metadataTask = null;

    	// Prepare the track info dialog.
    	activity.pendingTrackItem = null;

        // Show the track info!
        activity.trackInfoTitle = item.title;
        // Blanked so values from an earlier track are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        // Show built-in fields for track name, artist, album and year
        activity.trackInfoScrollY = 0;

        // Show the track info dialog
        activity.trackInfoShowing = true;
        activity.showDialog(Audio216935.DIALOG_TRACK_INFO);
	}

}
