/*
 * Runnable that opens the track-info dialog without looked-up metadata: it clears the task and
 * pending item, takes title and description from the item, blanks artist, album, year and
 * Shoutcast, and resets the scroll.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audio216935Closure18
  implements Runnable
{
  final Audio216935 outer;
  final AudioItem item;

  Audio216935Closure18(Audio216935 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio216935.DIALOG_GETTING_TRACK_INFO);
    this.outer.metadataTask = null;
    this.outer.pendingTrackItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.trackInfoShowing = true;
    this.outer.showDialog(Audio216935.DIALOG_TRACK_INFO);
  }
}
