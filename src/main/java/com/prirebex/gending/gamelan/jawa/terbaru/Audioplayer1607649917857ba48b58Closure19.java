/*
 * Ends a failed track-info lookup by removing the progress dialog and showing a long toast; unlike
 * the other outcomes, it opens no track-info dialog.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.widget.Toast;

final class Audioplayer1607649917857ba48b58Closure19 implements Runnable {
    final Audioplayer_1607649751_1f9565ad36 activity;

    Audioplayer1607649917857ba48b58Closure19(final Audioplayer_1607649751_1f9565ad36 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1607649751_1f9565ad36.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
