/*
 * Bound to one Audio592154 screen and one item: loaded stream metadata goes to the screen's
 * showTrackInfo together with that item, and some load errors record the failing URI in the
 * screen's lastBadHtml.
 */
package com.privibex.khumam;

final class Audio592154_StreamInfoListener implements MetadataLoader.PlaylistListener
{
  final Audio592154 audio;
  final AudioItem item;

  Audio592154_StreamInfoListener(Audio592154 audio, AudioItem item) { this.audio = audio; this.item = item; }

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
      this.audio.lastBadHtml = uri;
      return;
    }
  }
}
