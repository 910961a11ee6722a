/*
 * Reads tags from an asset file with MediaMetadataRetriever on a background thread and hands them
 * to a listener on the main thread. Cancelling drops the listener, so a late result goes nowhere.
 * Failures while reading are printed and become an empty metadata object rather than an exception.
 */
package com.bellatro.workout_music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, StreamMetadata> implements TrackInfoTask {

    private MetadataListener listener;
    
    public MetadataTask(MetadataListener l) {
        listener = l;
    }
    
         
    
    @Override
    protected final StreamMetadata doInBackground(AssetFileDescriptor[] afd) {
        return readMetadata(afd);
    }
    
    @Override
    protected final void onPostExecute(StreamMetadata result) {
        // A cancelled task delivers nothing, and a null listener is also skipped.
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
    
    /**
     * Only afdArray[0] is read. An empty array throws ArrayIndexOutOfBoundsException, and a null
     * first element gives empty metadata.
     */
    private static StreamMetadata readMetadata(AssetFileDescriptor... afdArray) {
        MediaMetadataRetriever myRetriever = new MediaMetadataRetriever();
        if (afdArray[0] != null) {
            AssetFileDescriptor afd = afdArray[0];
            try { 
                myRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Artist falls back to the album-artist tag when the artist tag is null. Any other
                // missing tag is passed to the builder as null.
                return new StreamMetadataBuilder()
                        .title(myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist((myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)))
                        .album(myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(myRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            } catch(RuntimeException e) {
                e.printStackTrace();
            } finally {
                // release runs on success and failure alike, after the return value has been
                // built.
                try { myRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        // Reached for a null descriptor or after a caught failure.
        return StreamMetadata.empty();
    }

}
