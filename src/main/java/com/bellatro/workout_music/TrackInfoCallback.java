/*
 * Receives loaded metadata for one item, fills the activity's track-info fields, and swaps dialog
 * 3 for dialog 2. Null metadata blanks artist, album and year. The shoutcast text is always blank
 * on this path.
 */
package com.bellatro.workout_music;

final class TrackInfoCallback implements MetadataListener {
    final Audio38746 activity;
    final AudioItem item;

    TrackInfoCallback(Audio38746 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // gettingTrackItem is cleared only after the fields are filled, just before dialog 2
        // opens.
        activity.gettingTrackItem = null;
        activity.showDialog(2);
    }
}
