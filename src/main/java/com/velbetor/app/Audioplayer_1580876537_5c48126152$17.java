package com.velbetor.app;

/**
 * Fills the track info fields for one item and shows dialog 2 once the info arrives.
 */
final class Audioplayer_1580876537_5c48126152$17 implements TrackInfoListener {

   final Audioplayer_1580876537_5c48126152 activity;
   final AudioItem item;

   Audioplayer_1580876537_5c48126152$17(Audioplayer_1580876537_5c48126152 activity,
         AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 and the pending request are cleared before the result is shown.
      this.activity.removeDialog(3);
      Audioplayer_1580876537_5c48126152.cancelTrackInfoRequest(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      if (info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoGenre = info.genre;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoGenre = "";
      }

      this.activity.trackInfoComment = "";
      this.activity.trackInfoDescription = this.item.description;
      // All fields are set before the views are refreshed and before the dialog is shown.
      Audioplayer_1580876537_5c48126152.refreshTrackInfoViews(this.activity);
      this.activity.trackInfoDialogShown = true;
      Audioplayer_1580876537_5c48126152.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
