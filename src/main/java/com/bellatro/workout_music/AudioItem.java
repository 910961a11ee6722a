/*
 * Immutable, parcelable description of one track. The constructors turn null strings into empty
 * ones, so the text getters never return null. The type decides how the player opens the uri and
 * whether the track can be cached or shared. Items travel between components by parcel, written
 * and read in the same seven-field order.
 */
package com.bellatro.workout_music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name under the playlist folder for an asset, a URL
 * otherwise; it is also the cache key.
 */
public class AudioItem implements Parcelable {
    /**
     * Compared by identity in isSameItem, so this shared instance never matches anything, itself
     * included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;
    private final String artist;
    private final String album;
    private final String year;

    /**
     * Short form for items without tags; artist, album and year become empty.
     */
    AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, type, "", "", "");
    }

    AudioItem(String uri, String title, String description, TrackType type, String artist, String album, String year) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }

    /** A shared item with empty strings, never the same item as a real track. */
    static AudioItem empty() {
        return EMPTY;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public TrackType getType() {
        return type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** The uri is a public address worth sharing. */
    public boolean hasPublicUri() {
        return type == TrackType.URL || type == TrackType.SHOUTCAST;
    }

    /** Same uri; false for null. */
    public boolean isSameItem(AudioItem other) {
        // Only the EMPTY instance itself is excluded. For example, EMPTY.isSameItem(new
        // AudioItem("", ...)) is false, but two separately built items with uri "" compare true.
        return other != null && this != EMPTY && other != EMPTY && uri.equals(other.uri);
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel. The type goes by name, so
        // reordering TrackType constants keeps old parcels readable, but renaming one does not.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, which reads the strings in the order
            // writeToParcel wrote them. TrackType.valueOf throws for a name the enum does not
            // have.
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
