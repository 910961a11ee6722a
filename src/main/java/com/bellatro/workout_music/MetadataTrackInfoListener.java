/*
 * Turns a stream-info result into the text fields of Audio38738's track-info dialog and then shows
 * dialog 2. It first removes dialog 3 and clears the track-info task. It then builds the title and
 * a status block from the info, or falls back to the item title and an empty block. Artist, album
 * and year are always blanked, and the description is copied from the item.
 */
package com.bellatro.workout_music;

final class MetadataTrackInfoListener implements StreamInfoListener {

   final Audio38738 activity;
   final AudioItem trackItem;


   MetadataTrackInfoListener(Audio38738 activity, AudioItem trackItem) {
      this.activity = activity;
      this.trackItem = trackItem;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      this.activity.removeDialog(3);
      Audio38738.clearTrackInfoTask(this.activity);
      // empty() is compared by identity, so only that exact instance counts as no info.
      if(streamInfo != null && streamInfo != StreamInfo.empty()) {
         // Despite its name, status holds the platform line separator. A song title gives "Title",
         // a blank line, then "Song".
         String status = System.getProperty("line.separator");
         if(streamInfo.getSongTitle().length() > 0) {
            this.activity.trackInfoTitle = this.trackItem.getTitle() + status + status + streamInfo.getSongTitle();
         } else {
            this.activity.trackInfoTitle = this.trackItem.getTitle();
         }

         StringBuilder details = new StringBuilder();
         String statusText;
         // Any non-zero status counts as online.
         if(streamInfo.getStatus() != 0) {
            statusText = this.activity.getString(R.string.metadata_status_online);
         } else {
            statusText = this.activity.getString(R.string.metadata_status_offline);
         }

         details.append(statusText).append(status);
         // This format string takes two arguments, current then unique listeners. The finished
         // block has five lines, with no separator after the bitrate.
         details.append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())})).append(status);
         details.append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.getPeakListeners())})).append(status);
         details.append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.getMaxListeners())})).append(status);
         details.append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.getBitrate())}));
         this.activity.trackInfoShoutcast = details.toString();
      } else {
         this.activity.trackInfoTitle = this.trackItem.getTitle();
         this.activity.trackInfoShoutcast = "";
      }

      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoDescription = this.trackItem.getDescription();
      Audio38738.prepareTrackInfoDialog(this.activity);
      // The flag is set before dialog 2 is shown. The click and cancel listeners for Audio38738
      // set it back to false.
      this.activity.showingTrackInfo = true;
      Audio38738.finishTrackInfoLoading(this.activity);
      this.activity.showDialog(2);
   }
}
