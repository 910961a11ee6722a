/*
 * Ordered track list plus playback position, parcelled between the screens and the service. The
 * play order is either list order or, in SHUFFLE mode, the order array, and trackAt maps a play
 * position to a track index. previous and next walk positions through currentPosition, so changing
 * the mode or reshuffling changes where next goes without moving the current track. The service
 * writes playerState back through setPlayerState. writeToParcel and CREATOR must handle the fields
 * in the same order.
 */
package com.bellatro.workout_music;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the current track, the play order and the modes. Fields are
 * package-visible for PlaylistBuilder and PlaylistSerializer.
 */
public class Playlist implements Parcelable {
    final String id;
    final String folder;
    final String activityClassName;
    final ExpandMode expandMode;
    final List<AudioItem> tracks;
    /** Creation (expansion) time; a saved playlist's age counts from it. */
    final long createdMillis;
    PlaylistMode playlistMode;
    RepeatMode repeatMode;
    PlayerState playerState = PlayerState.Stopped;
    int currentIndex;
    /** Track indexes in play order while shuffled; null until shuffled. */
    int[] order;

    Playlist(String id, String folder, String activityClassName, ExpandMode expandMode, PlaylistMode playlistMode,
            RepeatMode repeatMode, List<AudioItem> tracks, long createdMillis) {
        // A null id falls back to the folder, so two playlists built on one folder are the same
        // playlist for isSamePlaylist.
        this.id = id == null ? folder : id;
        this.folder = folder;
        this.activityClassName = activityClassName;
        this.expandMode = expandMode;
        this.playlistMode = playlistMode == null ? PlaylistMode.SEQUENTIAL : playlistMode;
        this.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
        // The list is kept, not copied, and must not be null because isEmpty is called on it.
        this.tracks = tracks;
        this.createdMillis = createdMillis;
        // -1 marks an empty playlist with no current track; otherwise the first track is current.
        this.currentIndex = tracks.isEmpty() ? -1 : 0;
    }

    /**
     * True when a track of the types array is a podcast feed with an address, so the playlist has
     * to be expanded by its manager. Reads resources only.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // The parallel arrays are read up to the shorter one; for example, three types and two
        // files checks only the first two.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An entry with an empty file name does not count, even when its type expands.
            if (TrackType.parse(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public String getFolder() {
        return folder;
    }

    public ExpandMode getExpandMode() {
        return expandMode;
    }

    public int size() {
        return tracks.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentTrack(int index) {
        return index == currentIndex;
    }

    /** Null when the index is out of range. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getUri();
    }

    public int indexOf(AudioItem item) {
        // AudioItem does not override equals, so this finds the same instance only; indexOfUri
        // matches by uri instead.
        return tracks.indexOf(item);
    }

    /**
     * The first match wins for duplicate uris; the result is -1 when there is none.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, possibly another instance of it; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares sizes and shuffle orders. Two unshuffled playlists of equal size match, since
        // both orders are null.
        return this == other || (other != null && size() == other.size() && Arrays.equals(order, other.order));
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Collects every index but the current one, shuffles them, then puts the current one in
        // front. For example, with 4 tracks and current 2, rest [0,1,3] may shuffle to [3,0,1],
        // making order [2,3,0,1].
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, new Random());
        // When currentIndex is -1 nothing is prepended, so order holds every track in random
        // order.
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /** Track index at a position of the play order. */
    private int trackAt(int position) {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // An order that is missing or of a different length than the list is rebuilt here on
            // first use, starting from the current track.
            if (order == null || order.length != tracks.size()) {
                shuffle();
            }
            return order[position];
        }
        // In SEQUENTIAL mode, a play position is the track index itself.
        return position;
    }

    private int currentPosition() {
        // Linear scan of the play order, returning -1 when currentIndex is not in it, such as -1
        // or an out-of-range value from setCurrentIndex. In SHUFFLE mode the first trackAt call
        // may reshuffle.
        for (int position = 0; position < tracks.size(); position++) {
            if (trackAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /** Steps back in play order; at the start it wraps only when repeating all tracks. */
    public void previous() {
        int position = currentPosition();
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (!tracks.isEmpty()) {
            // Handles positions 0 and -1. At 0 with ALL_TRACKS it jumps to the last play position,
            // otherwise to the first, and -1 always lands on the first. For example, with 5 tracks
            // in SEQUENTIAL mode, being at index 0 with ALL_TRACKS gives index 4.
            currentIndex = trackAt(repeatMode == RepeatMode.ALL_TRACKS && position == 0 ? tracks.size() - 1 : 0);
        }
    }

    /**
     * Moves to the next track in play order. A completed track is played again when repeating one
     * track; past the end a manual step or repeating all tracks wraps to the start. Returns false
     * when there is no next track.
     */
    public boolean next(TrackAdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Only automatic advances repeat one track: the index stays, and true tells the caller to
        // reload it.
        if (reason != TrackAdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current position, -1 + 1 is 0, so next starts at the first play position.
        int position = currentPosition() + 1;
        if (position >= tracks.size()) {
            // Past the end, a completed track with repeat off returns false. Any manual step, and
            // ALL_TRACKS, wraps to position 0. For example, with 3 tracks in SEQUENTIAL mode at
            // index 2, COMPLETED with OFF returns false, while MANUAL moves to index 0.
            if (reason != TrackAdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(folder);
        out.writeString(activityClassName);
        // expandMode may be null and is then written as a null string; CREATOR checks for that
        // before valueOf.
        out.writeString(expandMode == null ? null : expandMode.name());
        out.writeString(playlistMode.name());
        out.writeString(repeatMode.name());
        // writeTypedList writes a count and then each AudioItem; createTypedArrayList reads them
        // back as a new list of new items.
        out.writeTypedList(tracks);
        out.writeLong(createdMillis);
        out.writeString(playerState.name());
        out.writeInt(currentIndex);
        // A null order is written as null and read back as null, so an unshuffled playlist stays
        // unshuffled.
        out.writeIntArray(order);
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            String id = in.readString();
            String folder = in.readString();
            String activityClassName = in.readString();
            String expandMode = in.readString();
            PlaylistMode playlistMode = PlaylistMode.valueOf(in.readString());
            RepeatMode repeatMode = RepeatMode.valueOf(in.readString());
            List<AudioItem> tracks = in.createTypedArrayList(AudioItem.CREATOR);
            // readLong sits inside the constructor call but after the list read, which matches the
            // write order because arguments evaluate left to right.
            Playlist playlist = new Playlist(id, folder, activityClassName,
                    expandMode == null ? null : ExpandMode.valueOf(expandMode), playlistMode, repeatMode, tracks,
                    in.readLong());
            // State, index and order are set after construction, overriding the constructor's
            // Stopped state and its 0 or -1 index.
            playlist.playerState = PlayerState.valueOf(in.readString());
            playlist.currentIndex = in.readInt();
            playlist.order = in.createIntArray();
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
