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

    	activity.removeDialog(3);

        // Clear old dialog content
        Audio216935.access$4900(activity);

        activity.trackInfoTitle = item.title;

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

        Audio216935.access$4700(activity);

        // Show the dialog
        activity.trackInfoShowing = true;
        Audio216935.access$5100(activity);
        activity.showDialog(2);

    }
}
