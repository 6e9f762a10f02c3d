package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;

// the audio screens' player settings
public class PodcastPreferences {

	// the app offers no choice of player: always the streaming one
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
