/*
 * Fills the activity's track-info fields for one audio item from a stream-info result, then shows
 * the track-info dialog.
 */
package com.bellatro.workout_music;

final class StreamInfoCallback implements StreamInfoListener {
    final Audio38736 audio;
    final AudioItem item;
    StreamInfoCallback(Audio38736 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }
    

    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Removes dialog 3 and drops the finished task before filling the fields. Dialog 2 is shown last,
        // after showingTrackInfo is set.
        audio.removeDialog(3);
        Audio38736.clearTrackInfoTask(audio);
        // A null result or the shared empty instance counts as no info: the title is the item's
        // alone and the stats text is blank.
        if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // With a song title, the text is the item title, a blank line, then the song title,
            // joined with the platform line separator.
            if (streamInfo.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + newLine + newLine + streamInfo.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            // Builds five lines: online or offline depending on whether the status is nonzero,
            // then current and unique listeners, peak, maximum and bitrate.
            audio.trackInfoShoutcast = 
                (streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + newLine
                + audio.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners() }) + newLine
                + audio.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.getPeakListeners() }) + newLine
                + audio.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.getMaxListeners() }) + newLine
                + audio.getString(R.string.metadata_bitrate, new Object[] { streamInfo.getBitrate() });
        }
        // Artist, album and year are always blank on this path; only the file-metadata path fills
        // them.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        Audio38736.prepareTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        Audio38736.finishTrackInfoLoading(audio);
        audio.showDialog(2);
    }
}
