/*
 * Track-info callback tied to one activity and one item: it closes the progress dialog, clears the
 * loader and pending item, fills the activity's track-info fields from the item and the result,
 * and then opens the track-info dialog.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer16076497511f9565ad36Closure17 implements TrackInfoCallback {
    final Audioplayer_1607649751_1f9565ad36 activity;
    final AudioItem item;

    Audioplayer16076497511f9565ad36Closure17(Audioplayer_1607649751_1f9565ad36 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audioplayer_1607649751_1f9565ad36.DIALOG_GETTING_TRACK_INFO);
        this.activity.trackInfoLoader = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not a result arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset the stored scroll offset to 0 for the newly shown track.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(Audioplayer_1607649751_1f9565ad36.DIALOG_TRACK_INFO);
    }
}
