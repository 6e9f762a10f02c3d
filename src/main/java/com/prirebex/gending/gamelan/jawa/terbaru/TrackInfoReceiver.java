/*
 * Callback that fills the activity's track-info fields from fetched metadata and opens the
 * track-info dialog; title and description always come from the item.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio216935 audio;
	final AudioItem item;

	TrackInfoReceiver(final Audio216935 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(Audio216935.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank instead of null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.trackInfoShowing = true;
		audio.pendingTrackItem = null;
		audio.showDialog(Audio216935.DIALOG_TRACK_INFO);
	}
}
