package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer1607649917857ba48b58Closure16 implements StreamInfoTask.LoadCallback {
    final /* synthetic */ Audioplayer_1607649751_1f9565ad36 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer1607649917857ba48b58Closure16(final Audioplayer_1607649751_1f9565ad36 paramAudioplayer_1607649917_857ba48b58, final AudioItem paramaudioitem) {
        this.this$0 = paramAudioplayer_1607649917_857ba48b58;
        this.val$item = paramaudioitem;
    }

    @Override
    public final void onLoaded(final StreamMetadata paramstreammetadata) {
        this.this$0.loadTrackInfo(this.val$item, paramstreammetadata);
    }

    @Override
    public final void onError(final String paramstring, final int paramint) {
        if ((paramint == -3) || (paramint == -1)) {
            this.this$0.lastBadHtml = paramstring;
        }
    }
}
