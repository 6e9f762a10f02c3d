/*
 * Closes the track-info progress dialog and shows a long toast reporting the failure, leaving the
 * activity's metadata fields unchanged.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	final Audio216935 audio;

	TrackInfoFailureToast(final Audio216935 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio216935.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
