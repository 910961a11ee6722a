/*
 * Immutable holder for one parsed status line. RemoteTrackInfoTask fills it in page order and
 * returns the shared empty instance on any failure.
 */
package com.bellatro.workout_music;

/**
 * The status of a Shoutcast stream, the seven fields of its /7.html page in their order:
 * current listeners, status (non-zero: online), peak, max, unique listeners, bitrate (kbps), song title.
 */
final class StreamInfo {
    // Callers compare with empty() by identity: it stands for "no status".
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * No checks are made; values are kept as parsed. The title is non-null because the parser's
     * split always yields a string there.
     */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * A real status with all zeros and an empty title is still a different object, so identity,
     * not the field values, marks a failed fetch.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }
}
