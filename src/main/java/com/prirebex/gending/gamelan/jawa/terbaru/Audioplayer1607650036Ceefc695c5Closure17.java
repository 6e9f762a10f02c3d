package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer1607650036Ceefc695c5Closure17 implements TrackInfoCallback
{
	final Audioplayer_1607650036_ceefc695c5 activity;
	final AudioItem item;

	Audioplayer1607650036Ceefc695c5Closure17(Audioplayer_1607650036_ceefc695c5 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tags)
	{
		activity.removeDialog(3);
		Audioplayer_1607650036_ceefc695c5.access$4900(activity);
		activity.infoName = item.name;
		if(tags != null)
		{
			activity.infoTitle = tags.title;
			activity.infoArtist = tags.artist;
			activity.infoAlbum = tags.album;
		}
		else
		{
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audioplayer_1607650036_ceefc695c5.access$4700(activity);
		activity.infoReady = true;
		Audioplayer_1607650036_ceefc695c5.access$5100(activity);
		activity.showDialog(2);
	}
}
