package com.prirebex.gending.gamelan.jawa.terbaru;

// the kind of player the audio screens drive; this app streams its tracks
public enum PlayerType {
	STREAM
}
