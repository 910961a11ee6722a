/*
 * Fluent builder for StreamMetadata. Each setter either stores its value or ignores it, and
 * returns the same builder. build() copies the three kept fields into a new StreamMetadata.
 */
package com.bellatro.workout_music;

/** Builds a StreamMetadata. Title, duration and genre are accepted but not kept: nothing shows them. */
final class StreamMetadataBuilder {
    private String artist;
    private String album;
    private String year;

    StreamMetadataBuilder title(String title) {
        return this;
    }

    StreamMetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    StreamMetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    StreamMetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    StreamMetadataBuilder duration(String duration) {
        return this;
    }

    StreamMetadataBuilder genre(String genre) {
        return this;
    }

    /**
     * Every call gives a new instance, even when all three fields are null, so this never returns
     * StreamMetadata.empty(). Fields that were never set stay null.
     */
    StreamMetadata build() {
        return new StreamMetadata(artist, album, year);
    }
}
