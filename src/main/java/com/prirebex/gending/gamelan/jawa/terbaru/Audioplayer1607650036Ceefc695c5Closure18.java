package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer1607650036Ceefc695c5Closure18 implements Runnable
{
	final Audioplayer_1607649751_1f9565ad36 activity;
	final AudioItem item;

	Audioplayer1607650036Ceefc695c5Closure18(Audioplayer_1607649751_1f9565ad36 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1607649751_1f9565ad36.access$4900(activity);
		Audioplayer_1607649751_1f9565ad36.access$5100(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoYear = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audioplayer_1607649751_1f9565ad36.access$4700(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
