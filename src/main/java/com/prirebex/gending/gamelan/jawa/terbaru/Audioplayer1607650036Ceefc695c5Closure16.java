/*
 * Callback for one item's stream-info lookup: a successful load hands the metadata to the
 * activity's loadTrackInfo, and an HTTP or status failure stores the URL in lastBadHtml.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer1607650036Ceefc695c5Closure16 implements StreamInfoTask.LoadCallback
{
	final Audioplayer_1607649751_1f9565ad36 activity;
	final AudioItem item;

	Audioplayer1607650036Ceefc695c5Closure16(Audioplayer_1607649751_1f9565ad36 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata md)
	{
		activity.loadTrackInfo(item, md);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// only error codes -3 and -1 remember the failed url
		if(errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS)
		{
			activity.lastBadHtml = url;
		}
	}
}
