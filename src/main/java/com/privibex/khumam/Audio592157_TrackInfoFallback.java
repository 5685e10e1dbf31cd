/*
 * Shows the Audio592157 info dialog for an item whose lookup gave no details. It follows the
 * callback's steps, except that maybeAnimateViews runs right after cleanupTrackInfo, before any
 * field or showingTrackInfo is set.
 */
package com.privibex.khumam;

final class Audio592157_TrackInfoFallback implements Runnable
{
  final Audio592157 audio;
  final AudioItem item;

  Audio592157_TrackInfoFallback(Audio592157 audio, AudioItem item) { this.audio = audio; this.item = item; }

  /**
   * This fallback shows only the item's title and description. Artist, album, year and Shoutcast
   * are set to empty strings rather than null.
   */
  public final void run()
  {
    this.audio.removeDialog(Audio592157.DIALOG_GETTING_TRACK_INFO);
    this.audio.cleanupTrackInfo();
    this.audio.maybeAnimateViews();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.hideVolumeButtons();
    this.audio.showingTrackInfo = true;
    // Comes last, once every field and the flag are set.
    this.audio.showDialog(Audio592157.DIALOG_TRACK_INFO);
  }
}
