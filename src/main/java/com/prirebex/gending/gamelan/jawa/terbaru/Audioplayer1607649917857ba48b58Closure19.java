package com.prirebex.gending.gamelan.jawa.terbaru;

import android.widget.Toast;

final class Audioplayer1607649917857ba48b58Closure19 implements Runnable {
    final /* synthetic */ Audioplayer_1607649751_1f9565ad36 this$0;

    Audioplayer1607649917857ba48b58Closure19(final Audioplayer_1607649751_1f9565ad36 paramAudioplayer_1607649917_857ba48b58) {
        this.this$0 = paramAudioplayer_1607649917_857ba48b58;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
