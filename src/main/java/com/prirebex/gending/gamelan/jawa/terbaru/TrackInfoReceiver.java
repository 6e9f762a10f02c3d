package com.prirebex.gending.gamelan.jawa.terbaru;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio216937 audio;
	final AudioItem item;

	TrackInfoReceiver(final Audio216937 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio216937.access$4900(audio);
		audio.mTrackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.mTrackInfoArtist = trackInfo.artist;
			audio.mTrackInfoAlbum = trackInfo.album;
			audio.mTrackInfoYear = trackInfo.year;
		}
		else {
			audio.mTrackInfoArtist = audio.mTrackInfoAlbum = audio.mTrackInfoYear = "";
		}
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.description;

		Audio216937.access$4700(audio);
		audio.mShowingTrackInfo = true;
		Audio216937.access$5100(audio);
		audio.showDialog(2);
	}
}
