package com.prirebex.gending.gamelan.jawa.terbaru;

/**
 * Recipient of a message to show track info that contains
 * only the item's name and description -- nothing else!
 */
final class Audio216936Closure18 implements Runnable {

	final Audio216936 activity;
	final AudioItem item;

	Audio216936Closure18(Audio216936 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

    	// Reset old views before showing the dialog again.
    	Audio216936.access$4900(activity);

    	// Prepare the track info dialog.
    	Audio216936.access$5100(activity);

        // Show the track info!
        activity.mTrackInfoTitle = item.title;
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";

        activity.mTrackInfoDescription = item.description;

        // Show built-in fields for track name, artist, album and year
        Audio216936.access$4700(activity);

        // Show the track info dialog
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
	}

}
