package com.prirebex.gending.gamelan.jawa.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

// one track of a playlist; travels in intents and bundles
public class AudioItem implements Parcelable {

	// the kind of a track, as named in the track-types resource arrays
	public enum TrackType {
		AUDIO, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		// "stream" is a live stream, "playlist" a list of tracks, anything else a plain track
		public static TrackType fromName(String name) {
			if ("stream".equalsIgnoreCase(name))
				return LIVE_STREAM;
			if ("playlist".equalsIgnoreCase(name))
				return PLAYLIST;
			return AUDIO;
		}
	}

	public String uri = "";
	public String title = "";
	public String description = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType type = TrackType.AUDIO;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.AUDIO);
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && uri.equals(other.uri) && type == other.type;
	}

	// a file of the app's assets: a uri without a scheme
	public boolean isAsset() {
		return uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
	}

	// a track on the network
	public boolean isRemote() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	// a network track that may be downloaded into the cache
	public boolean isStreamable() {
		return isRemote();
	}

	// -- Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.AUDIO);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
