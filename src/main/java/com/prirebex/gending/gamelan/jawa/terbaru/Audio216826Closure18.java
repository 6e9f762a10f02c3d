/*
 * Runnable that opens the same track-info display with no looked-up metadata: it clears the lookup
 * state, takes title and description from the item, blanks the other fields, and shows dialog 2.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audio216826Closure18
  implements Runnable
{
  final Audio216826 outer;
  final AudioItem item;

  Audio216826Closure18(Audio216826 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.infoLoader = null;
    this.outer.pendingItem = null;
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
