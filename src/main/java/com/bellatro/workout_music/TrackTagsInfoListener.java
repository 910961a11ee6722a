/*
 * Fills Audio38738's track-info fields from loaded tag metadata, after removing dialog 3 and
 * clearing the task. It then prepares and shows dialog 2.
 */
package com.bellatro.workout_music;

final class TrackTagsInfoListener implements MetadataListener {

   final Audio38738 activity;
   final AudioItem trackItem;


   TrackTagsInfoListener(Audio38738 activity, AudioItem trackItem) {
      this.activity = activity;
      this.trackItem = trackItem;
   }

   @Override
   public final void onMetadataLoaded(StreamMetadata metadata) {
      this.activity.removeDialog(3);
      Audio38738.clearTrackInfoTask(this.activity);
      this.activity.trackInfoTitle = this.trackItem.getTitle();
      // A null result leaves artist, album and year empty, so the dialog still opens with the
      // title and description.
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.getArtist();
         this.activity.trackInfoAlbum = metadata.getAlbum();
         this.activity.trackInfoYear = metadata.getYear();
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.trackItem.getDescription();
      Audio38738.prepareTrackInfoDialog(this.activity);
      this.activity.showingTrackInfo = true;
      Audio38738.finishTrackInfoLoading(this.activity);
      this.activity.showDialog(2);
   }
}
