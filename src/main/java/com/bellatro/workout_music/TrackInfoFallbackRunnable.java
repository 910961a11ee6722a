/*
 * Shows dialog 2 for the item with only its title and description. Artist, album, year and the
 * status block are emptied. Dialog 3 is removed and the track-info task is cleared and finished
 * first.
 */
package com.bellatro.workout_music;

final class TrackInfoFallbackRunnable implements Runnable {

   final Audio38738 activity;
   final AudioItem trackItem;


   TrackInfoFallbackRunnable(Audio38738 activity, AudioItem trackItem) {
      this.activity = activity;
      this.trackItem = trackItem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio38738.clearTrackInfoTask(this.activity);
      Audio38738.finishTrackInfoLoading(this.activity);
      this.activity.trackInfoTitle = this.trackItem.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.trackItem.getDescription();
      Audio38738.prepareTrackInfoDialog(this.activity);
      // The flag is set before dialog 2 is shown. The listeners for Audio38738 clear it on click
      // or cancel.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
