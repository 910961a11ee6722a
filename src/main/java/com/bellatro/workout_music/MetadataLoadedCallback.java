/*
 * Receives stream statistics for an item and fills the activity's track info fields from them and
 * from the item. It then removes dialog 3 and shows dialog 2. With usable stream info, the current
 * song is appended to the title and a status summary is built. Otherwise only the item title is
 * used and the summary is empty.
 */
package com.bellatro.workout_music;

final class MetadataLoadedCallback implements StreamInfoListener {
    final Audio38751 audio;
    final AudioItem item;

    MetadataLoadedCallback(Audio38751 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        audio.removeDialog(3);
        // Clearing trackInfoTask marks that no stream query is in progress.
        audio.trackInfoTask = null;
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
        // data.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineEnd = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // Example: item "Radio X" and song "Intro" give "Radio X", then a blank line, then
                // "Intro".
                audio.trackInfoTitle = item.getTitle() + lineEnd + lineEnd + streamInfo.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            String status;
            // Any nonzero status counts as online.
            if (streamInfo.getStatus() != 0)
                status = audio.getString(R.string.metadata_status_online);
            else
                status = audio.getString(R.string.metadata_status_offline);
            // Builds five lines: status, current and unique listeners, peak listeners, max
            // listeners and bitrate. They are joined by the platform line separator, with none
            // after the last line.
            audio.trackInfoShoutcast = status + lineEnd
                    + audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + lineEnd
                    + audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + lineEnd
                    + audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + lineEnd
                    + audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        // Stream info carries no artist, album or year, so these fields are blanked and no values
        // from an earlier item remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
