/*
 * One instance serves one lookup, holding final references to the Audio592157 screen and the item
 * looked up.
 */
package com.privibex.khumam;

/**
 * Shows the stream status read for an item; a failed read keeps the item's URI in lastBadHtml.
 */
final class Audio592157_StreamInfoListener implements MetadataLoader.PlaylistListener
{
  final Audio592157 audio;
  final AudioItem item;

  Audio592157_StreamInfoListener(Audio592157 audio, AudioItem item) { this.audio = audio; this.item = item; }

  public final void onMetadataLoaded(IcecastMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  /**
   * Only codes -3 and -1 keep the URI in lastBadHtml; any other code is ignored.
   */
  public final void onLoadError(String uri, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      // Overwrites any URI recorded earlier; other codes leave the previous value in place.
      this.audio.lastBadHtml = uri;
      return;
    }
  }
}
