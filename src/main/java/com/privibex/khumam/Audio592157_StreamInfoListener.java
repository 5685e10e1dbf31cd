package com.privibex.khumam;

/**
 * Same behaviour as Audio592154_StreamInfoListener, bound to Audio592157.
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
   * Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
   */
  public final void onLoadError(String html, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.audio.lastBadHtml = html;
      return;
    }
  }
}
