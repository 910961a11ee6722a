/*
 * Shows Audio38736's dialog 2 with only the item's title and description. Artist, album, year and
 * the status block are emptied. Before that, dialog 3 is removed and the track-info task is
 * cleared and finished.
 */
package com.bellatro.workout_music;

final class TrackInfoReadyRunnable implements Runnable {

   final Audio38736 audioHost;
   final AudioItem trackItem;

   TrackInfoReadyRunnable(Audio38736 audio, AudioItem trackItem) {
      this.audioHost = audio;
      this.trackItem = trackItem;
   }

   @Override
   public final void run() {
      this.audioHost.removeDialog(3);
      Audio38736.clearTrackInfoTask(this.audioHost);
      Audio38736.finishTrackInfoLoading(this.audioHost);
      this.audioHost.trackInfoTitle = this.trackItem.getTitle();
      this.audioHost.trackInfoArtist = "";
      this.audioHost.trackInfoAlbum = "";
      this.audioHost.trackInfoYear = "";
      this.audioHost.trackInfoShoutcast = "";
      this.audioHost.trackInfoDescription = this.trackItem.getDescription();
      Audio38736.prepareTrackInfoDialog(this.audioHost);
      // showingTrackInfo becomes true before showDialog(2). ConfirmDismissListener and
      // TrackInfoCancelListener reset it when the dialog is closed.
      this.audioHost.showingTrackInfo = true;
      this.audioHost.showDialog(2);
   }
}
