/*
 * Removes dialog 3 and clears the load task and pending info. It then fills the track info fields
 * from the item alone, with every metadata field blank, and shows dialog 2.
 */
package com.bellatro.workout_music;

final class ResetMetadataTask implements Runnable {
    final Audio38749 audio;
    final AudioItem item;

    ResetMetadataTask(Audio38749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        audio.removeDialog(3);
        audio.loadTask = null;
        audio.pendingTrackInfo = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Zero puts the dialog's scroll view back at the top when ScrollToBottomTask restores the
        // offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
