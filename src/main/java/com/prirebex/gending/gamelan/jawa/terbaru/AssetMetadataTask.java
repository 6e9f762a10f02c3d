/*
 * Reads the tags of an audio asset on a background thread with MediaMetadataRetriever and hands
 * the result to whichever receiver it was built with. A TrackInfoCallback gets the TrackInfo, or
 * null when the asset can't be read. A StreamInfoTask.Listener gets either the failure or an empty
 * StreamMetadata. The task closes the descriptor itself, so callers must not use it after execute.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// reads the tags of an audio asset in the background, then closes its descriptor
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
	/**
	 * Exactly one of callback and listener is non-null, set by the chosen constructor, and
	 * onPostExecute tests callback first.
	 */
	private final TrackInfoCallback callback;
	private final StreamInfoTask.Listener listener;
	private Exception failure;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public AssetMetadataTask(StreamInfoTask.Listener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// not a readable media file
			failure = e;
			return null;
		} finally {
			try {
				retriever.release();
				descriptor.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (callback != null)
			callback.onTrackInfo(trackInfo);
		else if (failure != null)
			listener.onTrackInfoFail(failure);
		else
			// a listener shows the track without stream status
			listener.onTrackInfoRead(StreamMetadata.empty());
	}
}
