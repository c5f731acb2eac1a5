package com.velbetor.app;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a message instead of track info.
 */
final class Audioplayer_1580876537_5c48126152$19 implements Runnable {

   final Audioplayer_1580876537_5c48126152 activity;

   Audioplayer_1580876537_5c48126152$19(Audioplayer_1580876537_5c48126152 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
