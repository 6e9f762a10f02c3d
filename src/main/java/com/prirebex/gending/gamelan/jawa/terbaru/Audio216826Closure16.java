/*
 * Callback bound to one audio item for a stream-info load, passing loaded metadata to the outer
 * object's track-info method and remembering the failing URL.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audio216826Closure16
  implements StreamInfoTask.LoadCallback
{
  final Audio216826 outer;
  final AudioItem item;

  Audio216826Closure16(Audio216826 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    this.outer.showTrackInfoDialog(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only these two error codes record the URL; any other code leaves lastBadHtml unchanged.
    if ((code == StreamInfoTask.ERROR_HTTP) || (code == StreamInfoTask.ERROR_NOT_STATUS))
      this.outer.lastBadHtml = url;
  }
}
