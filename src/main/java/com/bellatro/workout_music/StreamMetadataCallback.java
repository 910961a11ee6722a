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
        // Follows the same order as the stream-info path: clear, fill, set infoReady, then show
        // dialog 2.
        audio.removeDialog(3);
        audio.clearMetadata();
        audio.infoTitle = item.getTitle();
        // A null result leaves artist, album and year blank. Title and source always come from the
        // item.
        if (result != null) {
            audio.infoArtist = result.getArtist();
            audio.infoAlbum = result.getAlbum();
            audio.infoYear = result.getYear();
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoStreamStatus = "";
        audio.infoSource = item.getSource();
        audio.refreshDisplay();
        audio.infoReady = true;
        audio.prepareDialog();
        audio.showDialog(2);
    }
}
