/*
 * Runnable that shows the track-info dialog for one item without tag data. It closes the progress
 * dialog, clears the loader and pending item, and takes the title and description from the item
 * while leaving the other fields empty.
 */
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
		activity.removeDialog(Audioplayer_1607649751_1f9565ad36.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoLoader = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoYear = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audioplayer_1607649751_1f9565ad36.DIALOG_TRACK_INFO);
	}
}
