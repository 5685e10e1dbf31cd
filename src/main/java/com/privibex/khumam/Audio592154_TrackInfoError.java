/*
 * Bound to one Audio592154 screen; running it leaves the screen's track info fields and
 * showingTrackInfo untouched and shows no dialog 2.
 */
package com.privibex.khumam;

import android.widget.Toast;

final class Audio592154_TrackInfoError implements Runnable
{
  final Audio592154 audio;

  Audio592154_TrackInfoError(Audio592154 audio) { this.audio = audio; }

  /**
   * Failure path: removes dialog 3 as the success paths do, then shows a toast.
   */
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
