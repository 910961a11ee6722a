/*
 * A runnable that opens the track-info dialog without fetched metadata. It removes dialog 3,
 * clears the pending task and item, takes the title and description from the item, blanks the
 * other fields and opens dialog 2.
 */
package com.bellatro.workout_music;

final class TrackInfoFallbackTask implements Runnable {
    final Audio38746 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio38746 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Unlike the callback path, the item is cleared before the fields are filled.
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The scroll resets to 0, so a ScrollToPositionTask run for this dialog starts it at the
        // top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
