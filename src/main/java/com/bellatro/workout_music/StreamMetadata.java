/*
 * Immutable holder for three optional tag strings. Instances come from StreamMetadataBuilder.build
 * or from the shared empty() instance, and the getters return the stored values unchanged, nulls
 * included.
 */
package com.bellatro.workout_music;

/** The tags of a track shown in the track-info dialog. Absent tags are null. */
final class StreamMetadata {
    /**
     * One instance is shared by every empty() call. The final fields keep its nulls from ever
     * being replaced.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(null, null, null);

    private final String artist;
    private final String album;
    private final String year;

    StreamMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** No tags: always the same instance. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
