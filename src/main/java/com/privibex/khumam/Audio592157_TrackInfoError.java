/*
 * Bound to one Audio592157 screen; running it leaves the screen's track info fields and
 * showingTrackInfo as they were and never shows DIALOG_TRACK_INFO.
 */
package com.privibex.khumam;

import android.widget.Toast;

final class Audio592157_TrackInfoError implements Runnable
{
  final Audio592157 audio;

  Audio592157_TrackInfoError(Audio592157 audio) { this.audio = audio; }

  /**
   * Failure path: removes DIALOG_GETTING_TRACK_INFO as the success paths do, then shows a toast.
   */
  public final void run()
  {
    this.audio.removeDialog(Audio592157.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
