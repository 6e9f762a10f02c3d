/*
 * Reads the tags of a local file path on a background thread with MediaMetadataRetriever and
 * reports on the main thread. A TrackInfoCallback gets the TrackInfo, or null on failure. A
 * StreamInfoTask.Listener gets either the failure or an empty StreamMetadata.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// reads the tags of a local audio file in the background
public class FileMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
	private final TrackInfoCallback callback;
	private final StreamInfoTask.Listener listener;
	private Exception failure;

	public FileMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public FileMetadataTask(StreamInfoTask.Listener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first path is read. A path that can't be opened throws a RuntimeException,
			// which is kept for onPostExecute.
			retriever.setDataSource(paths[0]);
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// not a readable media file
			failure = e;
			return null;
		} finally {
			try {
				retriever.release();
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
