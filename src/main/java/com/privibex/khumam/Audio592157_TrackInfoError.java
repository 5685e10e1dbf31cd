package com.privibex.khumam;

import android.widget.Toast;

final class Audio592157_TrackInfoError implements Runnable
{
  final Audio592157 audio;

  Audio592157_TrackInfoError(Audio592157 audio) { this.audio = audio; }

  /**
   * Failure path: removes dialog 3 as the success paths do, then shows a toast.
   */
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
