package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer16076497511f9565ad36Closure16 implements StreamInfoTask.LoadCallback {
    final /* synthetic */ Audioplayer_1607649751_1f9565ad36 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer16076497511f9565ad36Closure16(Audioplayer_1607649751_1f9565ad36 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata loadResult) {
        this.this$0.loadTrackInfo(this.val$item, loadResult);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
