/*
 * Relays the outcome of a stream-info lookup for one audio item to the player activity: success
 * hands the item and its metadata to loadTrackInfo, and only two error codes record the failing
 * URL.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audioplayer1607649917857ba48b58Closure16 implements StreamInfoTask.LoadCallback {
    final Audioplayer_1607649751_1f9565ad36 activity;
    final AudioItem item;

    Audioplayer1607649917857ba48b58Closure16(final Audioplayer_1607649751_1f9565ad36 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamMetadata metadata) {
        this.activity.loadTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        if ((code == StreamInfoTask.ERROR_HTTP) || (code == StreamInfoTask.ERROR_NOT_STATUS)) {
            this.activity.lastBadHtml = url;
        }
    }
}
