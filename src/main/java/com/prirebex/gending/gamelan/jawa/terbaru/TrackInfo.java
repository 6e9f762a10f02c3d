package com.prirebex.gending.gamelan.jawa.terbaru;

import android.media.MediaMetadataRetriever;

// the tags of a local track; a missing tag is ""
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	// reads the tags of the retriever's data source
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * The retriever returns null for a tag its source lacks. Mapping that to "" means no field of
	 * this class is ever null.
	 */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
