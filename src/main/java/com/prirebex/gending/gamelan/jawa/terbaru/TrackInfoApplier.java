package com.prirebex.gending.gamelan.jawa.terbaru;

final class TrackInfoApplier implements Runnable {
	final Audio216937 audio;
	final AudioItem item;

	TrackInfoApplier(final Audio216937 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio216937.access$4900(audio);
		Audio216937.access$5100(audio);
		audio.mTrackInfoTitle = item.title;
		audio.mTrackInfoArtist = audio.mTrackInfoAlbum = audio.mTrackInfoYear = "";
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.description;
		Audio216937.access$4700(audio);
		audio.mShowingTrackInfo = true;
		audio.showDialog(2);
	}
}
