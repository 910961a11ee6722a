/*
 * Maps a type name to one of four constants. Two predicates single out the live stream and the
 * expandable feed, so callers can branch on them.
 */
package com.bellatro.workout_music;

/**
 * Kind of a track, as named in a screen's track types array: an asset file under the playlist
 * folder, a remote audio file, a live Shoutcast stream, or a podcast feed that EXPAND turns into
 * remote files.
 */
public enum TrackType {
    ASSET, URL, SHOUTCAST, PODCAST;

    boolean isLiveStream() {
        return this == SHOUTCAST;
    }

    boolean isExpandable() {
        return this == PODCAST;
    }

    /** Case-insensitive; an unknown or empty name is an asset file. */
    static TrackType parse(String name) {
        for (TrackType type : values()) {
            // The name is trimmed and compared ignoring case, so " podcast " gives PODCAST. Null
            // is compared as empty, which matches no constant.
            if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return type;
            }
        }
        // Fallback: any unrecognised value, for example "mp3", is treated as an asset file.
        return ASSET;
    }
}
