/*
 * Opens the track-info dialog for one item without any looked-up details. It removes the progress
 * dialog, clears the loader and pending item, and takes only the title and description from the
 * item, leaving the other text fields empty.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer1607649917857ba48b58Closure18 implements Runnable {
    final Audioplayer_1607649751_1f9565ad36 activity;
    final AudioItem item;

    Audioplayer1607649917857ba48b58Closure18(final Audioplayer_1607649751_1f9565ad36 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1607649751_1f9565ad36.DIALOG_GETTING_TRACK_INFO);
        this.activity.trackInfoLoader = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Resetting the scroll position makes the dialog start at its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audioplayer_1607649751_1f9565ad36.DIALOG_TRACK_INFO);
    }
}
