package com.prirebex.gending.gamelan.jawa.terbaru;

import android.widget.Toast;

/**
 * Message to inform the user that track info about the current item
 * cannot be retrieved.
 */
final class Audio216936Closure19 implements Runnable {

	final Audio216935 activity;

	Audio216936Closure19(Audio216935 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes the progress dialog so it does not stay behind the toast.
		activity.removeDialog(Audio216935.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
