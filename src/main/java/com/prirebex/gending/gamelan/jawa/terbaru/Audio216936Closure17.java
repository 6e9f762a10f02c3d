package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audio216936Closure17 implements TrackInfoCallback {

	final Audio216936 activity;
	final AudioItem item;

	Audio216936Closure17(Audio216936 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {

    	activity.removeDialog(3);

        // Clear old dialog content
        Audio216936.access$4900(activity);

        activity.mTrackInfoTitle = item.title;

        if (info != null) {

            activity.mTrackInfoArtist = info.artist;
            activity.mTrackInfoAlbum = info.album;
            activity.mTrackInfoYear = info.year;

        }
        else {

        	// No track info: empty out the built-in fields
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";

        }
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;

        Audio216936.access$4700(activity);

        // Show the dialog
        activity.mShowingTrackInfo = true;
        Audio216936.access$5100(activity);
        activity.showDialog(2);

    }
}
