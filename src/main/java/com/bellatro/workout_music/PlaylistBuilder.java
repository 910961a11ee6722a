/*
 * Collects AudioItems from parallel string arrays, along with the id, folder, owner and modes, and
 * turns them into a Playlist with build(); the setters return the builder for chaining. The
 * resource-array path keeps expandable tracks as single entries. The plain-array path marks the
 * task RUNNING and replaces each expandable track with the entries TrackOwner reads for it. The
 * shared cancel state is checked before every entry.
 */
package com.bellatro.workout_music;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. A screen builds its playlist from its four track arrays on the main thread,
 * leaving podcast feeds as they are, or builds a sparse one to send with EXPAND. A playlist manager
 * builds the full playlist on its worker thread, where each podcast feed is fetched and replaced by
 * its episodes. cancel() may come from the main thread meanwhile.
 */
public class PlaylistBuilder extends PlaylistTask {
    private final String id;
    private String activityClassName;
    private String folder;
    private ExpandMode expandMode;
    private PlaylistMode playlistMode;
    private RepeatMode repeatMode;
    /**
     * Grows across addTracks calls; build hands over a copy, so later additions don't change a
     * playlist already built.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public PlaylistBuilder(Context context) {
        // The context is not kept. Id and owner start null, and setOwner can fill in the owner
        // later.
        this(null, null);
    }

    /** A null id makes the folder the playlist's id. */
    public PlaylistBuilder(String id, String activityClassName) {
        this.id = id;
        this.activityClassName = activityClassName;
    }

    String getId() {
        return id;
    }

    public PlaylistBuilder setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    /** The owner activity's class name. */
    public PlaylistBuilder setOwner(String activityClassName) {
        this.activityClassName = activityClassName;
        return this;
    }

    public PlaylistBuilder setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** Adds the tracks of the four arrays as they are: no network, so fit for the main thread. */
    public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int trackTypesResId) {
        Resources res = context.getResources();
        add(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId),
                res.getStringArray(trackTypesResId), false);
        return this;
    }

    /** Adds the tracks, each podcast feed as its episodes; a feed that fails is skipped. Does network I/O. */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // Only a fresh task moves to RUNNING. A build cancelled earlier stays CANCELLED, so add()
        // below exits before reading any feed.
        if (state == CancelState.PENDING) {
            state = CancelState.RUNNING;
        }
        add(files, titles, descriptions, trackTypes, true);
        return this;
    }

    private void add(String[] files, String[] titles, String[] descriptions, String[] trackTypes, boolean expand) {
        // A cancel ends the loop at the next entry and keeps the tracks already added, which
        // build() still returns.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            TrackType type = TrackType.parse(at(trackTypes, i));
            if (expand && type.isExpandable()) {
                // The reader is given this builder. A null result adds nothing for that entry, and
                // the loop goes on with the next.
                TrackDetails feed = new TrackOwner(this).read(files[i]);
                if (feed != null) {
                    for (Object episode : feed.entries) {
                        // Each feed entry is cast to AudioItem; any other object throws
                        // ClassCastException here.
                        tracks.add((AudioItem) episode);
                    }
                }
            } else {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
            }
        }
    }

    private static String at(String[] values, int i) {
        // files sets the track count; shorter arrays give an empty string. With three files and
        // two titles, index 2 gets title "".
        return i < values.length ? values[i] : "";
    }

    /** Never null; a cancelled build holds the tracks added so far. */
    public Playlist build() {
        // CANCELLED survives build(), so the caller can still tell a partial playlist from a
        // finished one.
        if (state != CancelState.CANCELLED) {
            state = CancelState.FINISHED;
        }
        return new Playlist(id, folder, activityClassName, expandMode, playlistMode, repeatMode,
                new ArrayList<AudioItem>(tracks), System.currentTimeMillis());
    }

    void cancel() {
        // Called from another thread; the volatile state lets the loop in add() see it at its next
        // check.
        state = CancelState.CANCELLED;
    }
}
