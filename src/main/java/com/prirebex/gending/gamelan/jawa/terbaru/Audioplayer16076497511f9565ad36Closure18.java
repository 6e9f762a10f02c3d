package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer16076497511f9565ad36Closure18 implements Runnable {
    final /* synthetic */ Audioplayer_1607649751_1f9565ad36 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer16076497511f9565ad36Closure18(Audioplayer_1607649751_1f9565ad36 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoLoader = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
