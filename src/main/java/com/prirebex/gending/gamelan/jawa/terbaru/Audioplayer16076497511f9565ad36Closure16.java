/*
 * Stream-info load callback tied to one activity and one audio item; a successful load passes the
 * item and its metadata to the activity's loadTrackInfo.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer16076497511f9565ad36Closure16 implements StreamInfoTask.LoadCallback {
    final Audioplayer_1607649751_1f9565ad36 activity;
    final AudioItem item;

    Audioplayer16076497511f9565ad36Closure16(Audioplayer_1607649751_1f9565ad36 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.activity.loadTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two error codes record the URL in lastBadHtml; any other code leaves it
        // unchanged.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS) {
            this.activity.lastBadHtml = url;
        }
    }
}
