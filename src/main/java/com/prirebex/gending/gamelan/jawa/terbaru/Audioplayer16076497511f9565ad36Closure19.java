package com.prirebex.gending.gamelan.jawa.terbaru;

import android.widget.Toast;

final class Audioplayer16076497511f9565ad36Closure19 implements Runnable {
    final /* synthetic */ Audioplayer_1607649751_1f9565ad36 this$0;

    Audioplayer16076497511f9565ad36Closure19(Audioplayer_1607649751_1f9565ad36 audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
