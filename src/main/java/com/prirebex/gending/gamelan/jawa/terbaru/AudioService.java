package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// background playback service; only what the playlist managers need so far,
// the rest (playback, notification, broadcasts) comes with the playback issue
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	// a playlist manager loaded a playlist from its file
	static void onPlaylistLoaded(Playlist playlist) {
	}

	// a playlist manager expanded the given (marker) playlist into its tracks
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
