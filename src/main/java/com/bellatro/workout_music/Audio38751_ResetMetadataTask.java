/*
 * Fallback that opens Audio38751's track info dialog 2 without looked-up metadata. It closes
 * loading dialog 3, drops the pending task and item, and resets the fields in the same order as
 * Audio38751_TrackInfoLoadedListener.
 */
package com.bellatro.workout_music;

/**
 * Shows dialog 2 with only the item's title and description. Every metadata field, including the
 * shoutcast text, is cleared to empty.
 */
final class Audio38751_ResetMetadataTask implements Runnable {
    final Audio38751 audio;
    final AudioItem item;

    Audio38751_ResetMetadataTask(Audio38751 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Zero means Audio38751_ScrollToBottomTask restores the top of the dialog.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
