package com.velbetor.app;

/**
 * Shows dialog 2 using only the item's title and description, with every other field empty.
 */
final class Audioplayer_1580876537_5c48126152$18 implements Runnable {

   final Audioplayer_1580876537_5c48126152 activity;
   final AudioItem item;

   Audioplayer_1580876537_5c48126152$18(Audioplayer_1580876537_5c48126152 activity,
         AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 and the pending request are cleared first, as in the listener path.
      this.activity.removeDialog(3);
      Audioplayer_1580876537_5c48126152.cancelTrackInfoRequest(this.activity);
      Audioplayer_1580876537_5c48126152.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoGenre = "";
      this.activity.trackInfoComment = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1580876537_5c48126152.refreshTrackInfoViews(this.activity);
      this.activity.trackInfoDialogShown = true;
      this.activity.showDialog(2);
   }
}
