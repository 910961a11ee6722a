/*
 * Success callback for a track info lookup in Audio38751. It copies the loaded metadata into the
 * activity's trackInfo fields, clears the lookup state and resets the scroll offset.
 */
package com.bellatro.workout_music;

/**
 * Fills the track info fields from loaded metadata and then shows dialog 2. A null metadata sets
 * artist, album and year to empty, so no values are left over from an earlier track.
 */
final class Audio38751_TrackInfoLoadedListener implements MetadataListener {
    final Audio38751 audio;
    final AudioItem item;

    Audio38751_TrackInfoLoadedListener(Audio38751 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            // Values are stored as the metadata returns them, so a null field there stays null
            // rather than becoming empty.
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here; only the item's title and description come from
        // the item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        // Dialog 2 is shown only after every field is assigned and the scroll offset is reset.
        audio.showDialog(2);
    }
}
