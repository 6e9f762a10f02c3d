/*
 * Runnable for a failed lookup that removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.widget.Toast;

final class Audio216826Closure19
  implements Runnable
{
  final Audio216826 outer;

  Audio216826Closure19(Audio216826 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
