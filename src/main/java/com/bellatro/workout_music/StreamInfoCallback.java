package com.bellatro.workout_music;

final class StreamInfoCallback implements MetadataListener2 {
    final Audio38736 audio;
    final AudioItem item;
    StreamInfoCallback(Audio38736 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }
    

    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Removes dialog 3 and clears old fields before filling new ones. Dialog 2 is shown last,
        // after infoReady is set.
        audio.removeDialog(3);
        audio.clearMetadata();
        // Null, or the very object returned by StreamInfo.empty() (compared by reference), shows
        // only the item title and no status.
        if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
            audio.infoTitle = item.getTitle();
            audio.infoStreamStatus = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // The song title is added after a blank line only when it is non-empty.
            if (streamInfo.getSongTitle().length() > 0) {
                audio.infoTitle = item.getTitle() + newLine + newLine + streamInfo.getSongTitle();
            } else {
                audio.infoTitle = item.getTitle();
            }
            // Any non-zero status counts as online.
            audio.infoStreamStatus = 
                (streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + newLine
                + audio.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners() }) + newLine
                + audio.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.getPeakListeners() }) + newLine
                + audio.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.getMaxListeners() }) + newLine
                + audio.getString(R.string.metadata_bitrate, new Object[] { streamInfo.getBitrate() });
        }
        // Stream info carries no tags, so artist, album and year are always blank here.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoSource = item.getSource();
        audio.refreshDisplay();
        audio.infoReady = true;
        audio.prepareDialog();
        audio.showDialog(2);
    }
}
