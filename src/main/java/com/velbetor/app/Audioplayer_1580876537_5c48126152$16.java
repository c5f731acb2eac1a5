package com.velbetor.app;

/**
 * Listener for one item; each result is handed back to the activity together with that item.
 */
final class Audioplayer_1580876537_5c48126152$16 implements PlaylistResolver.PlaylistListener {

   final Audioplayer_1580876537_5c48126152 activity;
   final AudioItem item;

   Audioplayer_1580876537_5c48126152$16(Audioplayer_1580876537_5c48126152 activity,
         AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 store the message in lastErrorMessage; every other code is ignored.
      switch (code) {
      case -3:
      case -1:
         this.activity.lastErrorMessage = message;
      default:
      }
   }

   @Override
   public final void onResult(PlaylistResult result) {
      Audioplayer_1580876537_5c48126152.handlePlaylistResult(this.activity, this.item, result);
   }
}
