/*
 * Runnable for a failed lookup that removes the DIALOG_GETTING_TRACK_INFO dialog and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.widget.Toast;

final class Audio216935Closure19
  implements Runnable
{
  final Audio216935 outer;

  Audio216935Closure19(Audio216935 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio216935.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
