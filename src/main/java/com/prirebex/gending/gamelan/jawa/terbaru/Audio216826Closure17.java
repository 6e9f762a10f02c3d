/*
 * Receives track info for one item, clears the outer object's pending lookup, fills its track
 * fields from the result or with empty strings, and then shows dialog 2.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

final class Audio216826Closure17
  implements TrackInfoCallback
{
  final Audio216826 outer;
  final AudioItem item;

  Audio216826Closure17(Audio216826 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.infoLoader = null;
    this.outer.trackTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (trackInfo != null)
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackYear = trackInfo.year;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }
    // The Shoutcast field is always cleared here.
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingItem = null;
    this.outer.showDialog(2);
  }
}
