/*
 * Turns a finished track info lookup for one item into the Audio592157 screen's info dialog: the
 * progress dialog is dropped, the screen's info fields are cleaned and refilled from the lookup
 * and the item, and the volume buttons are hidden.
 */
package com.privibex.khumam;

final class Audio592157_TrackInfoCallback implements TrackInfoCallback
{
  final Audio592157 audio;
  final AudioItem item;

  Audio592157_TrackInfoCallback(Audio592157 audio, AudioItem item) { this.audio = audio; this.item = item; }

  /**
   * The fields are set after cleanupTrackInfo and before DIALOG_TRACK_INFO is shown. A null trackInfo leaves
   * artist, album and year as empty strings, never null.
   */
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio592157.DIALOG_GETTING_TRACK_INFO);
    this.audio.cleanupTrackInfo();
    // Title and description always come from the item, whatever the lookup returned.
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // TrackInfo carries no Shoutcast figures, so this field is always cleared here.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.hideVolumeButtons();
    this.audio.showingTrackInfo = true;
    this.audio.maybeAnimateViews();
    this.audio.showDialog(Audio592157.DIALOG_TRACK_INFO);
  }
}
