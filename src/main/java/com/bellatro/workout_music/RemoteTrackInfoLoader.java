/*
 * Runs as an AsyncTask. doInBackground opens the URI with MediaMetadataRetriever and builds a
 * StreamMetadata of artist, album and year. onPostExecute passes it to the listener on the main
 * thread. Cancelling clears the listener and skips onPostExecute, so a late result is dropped.
 */
package com.bellatro.workout_music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file off the main thread, as MetadataTask does for an asset, and hands
 * them to the listener unless cancelled. A file that can't be read gives StreamMetadata.empty().
 */
final class RemoteTrackInfoLoader extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {

    /**
     * Not final because onCancelled nulls it; onPostExecute checks both that and isCancelled
     * before calling it.
     */
    private MetadataListener listener;

    RemoteTrackInfoLoader(MetadataListener l) {
        listener = l;
    }

    @Override
    protected final StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read. An empty header map is passed with the remote source.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new StreamMetadataBuilder()
                    .artist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            // IllegalArgumentException when the host doesn't answer or the file isn't media.
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            try {
                // Runs on every path, whether the tags were read or not, so the retriever is
                // released once.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPostExecute(StreamMetadata result) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.onMetadataLoaded(result);
            }
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
