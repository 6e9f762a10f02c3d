/*
 * Fills the activity's track-info fields from the fetched result and the item, then replaces the
 * progress dialog with the track-info dialog.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audio216936Closure17 implements TrackInfoCallback {

	final Audio216935 activity;
	final AudioItem item;

	Audio216936Closure17(Audio216935 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {

    	activity.removeDialog(Audio216935.DIALOG_GETTING_TRACK_INFO);

        // Clear old dialog content
        activity.metadataTask = null;

        activity.trackInfoTitle = item.title;

        // A null info still opens the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item.
        if (info != null) {

            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;

        }
        else {

        	// No track info: empty out the built-in fields
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";

        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Reset to zero on each new showing, before the dialog is shown.
        activity.trackInfoScrollY = 0;

        // Show the dialog
        activity.trackInfoShowing = true;
        activity.pendingTrackItem = null;
        activity.showDialog(Audio216935.DIALOG_TRACK_INFO);

    }
}
