/*
 * Receives stream info for one item, fills the activity's track-info fields, then swaps dialog 3
 * for dialog 2. Usable metadata adds the song title and a status, listeners and bitrate summary.
 * Otherwise only the item's own title is used. Artist, album and year are blanked on both paths,
 * and the description always comes from the item.
 */
package com.bellatro.workout_music;

final class MetadataCallback implements StreamInfoListener {
    final Audio38749 activity;
    final AudioItem item;

    MetadataCallback(Audio38749 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo metadata) {
        activity.removeDialog(3);
        activity.loadTask = null;
        String eol;
        // Null and the StreamInfo.empty() value, compared by reference, both take the fallback
        // branch.
        if ((metadata != null) && (metadata != StreamInfo.empty())) {
            eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Radio X" and song "Track A" give "Radio X", two line
                // separators, then "Track A", so the song sits after a blank line.
                activity.trackInfoTitle = (item.getTitle() + eol + eol + metadata.getSongTitle());
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            StringBuilder sb = new StringBuilder();
            // Any nonzero status counts as online. The five summary lines are joined by the
            // platform line separator, with none after the bitrate line.
            sb.append((metadata.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(eol);
            sb.append(activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())})).append(eol);
            sb.append(activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())})).append(eol);
            sb.append(activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())})).append(eol);
            sb.append(activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())}));
            activity.trackInfoShoutcast = sb.toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfo = null;
        // showDialog(2) comes last, after every track-info field has been set.
        activity.showDialog(2);
    }
}
