/*
 * Shows the track-info dialog from an item alone: closes the progress dialog, clears pending
 * metadata state, takes title and description from the item, blanks the other fields and opens the
 * dialog scrolled to the top.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class TrackInfoApplier implements Runnable {
	final Audio216935 audio;
	final AudioItem item;

	TrackInfoApplier(final Audio216935 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio216935.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.trackInfoShowing = true;
		audio.showDialog(Audio216935.DIALOG_TRACK_INFO);
	}
}
