package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer1607650036Ceefc695c5Closure16 implements StreamInfoTask.LoadCallback
{
	final Audioplayer_1607650036_ceefc695c5 activity;
	final AudioItem item;

	Audioplayer1607650036Ceefc695c5Closure16(Audioplayer_1607650036_ceefc695c5 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata md)
	{
		Audioplayer_1607650036_ceefc695c5.access$3100(activity, item, md);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// only error codes -3 and -1 remember the failed url
		if(errorCode == -3 || errorCode == -1)
		{
			activity.failedStreamUrl = url;
		}
	}
}
