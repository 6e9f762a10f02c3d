package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer1607649917857ba48b58Closure18 implements Runnable {
    final /* synthetic */ Audioplayer_1607649751_1f9565ad36 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer1607649917857ba48b58Closure18(final Audioplayer_1607649751_1f9565ad36 paramAudioplayer_1607649917_857ba48b58, final AudioItem paramaudioitem) {
        this.this$0 = paramAudioplayer_1607649917_857ba48b58;
        this.val$item = paramaudioitem;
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
