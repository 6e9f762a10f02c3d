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
    this.outer.removeDialog(3);
    Audio216935.access$4900(this.outer);
    Audio216935.access$5100(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio216935.access$4700(this.outer);
    this.outer.trackInfoShowing = true;
    this.outer.showDialog(2);
  }
}
