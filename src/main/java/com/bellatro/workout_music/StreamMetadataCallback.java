package com.bellatro.workout_music;

final class StreamMetadataCallback implements MetadataListener {
    final Audio38736 audio;
    final AudioItem item;
    StreamMetadataCallback(Audio38736 audioActivity, AudioItem audioItem) {
        audio = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata result) {
        // Follows the same order as the stream-info path: drop the task, fill, set showingTrackInfo,
        // then show dialog 2.
        audio.removeDialog(3);
        Audio38736.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year blank. Title and description always come from
        // the item.
        if (result != null) {
            audio.trackInfoArtist = result.getArtist();
            audio.trackInfoAlbum = result.getAlbum();
            audio.trackInfoYear = result.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio38736.prepareTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        Audio38736.finishTrackInfoLoading(audio);
        audio.showDialog(2);
    }
}
