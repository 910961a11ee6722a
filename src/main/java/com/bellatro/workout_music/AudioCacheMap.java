/*
 * Holds per-track cache state keyed by track URI and exposes it through CacheStore. Writers go
 * through entry, which creates the record on first use. Readers use getItem, which returns
 * CacheItem.empty() without storing it, so contains stays false for keys that are only read. Most
 * methods synchronize on the map, and a status change notifies the listener while that lock is
 * held.
 */
package com.bellatro.workout_music;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URI. Setters create a missing entry. It is parcelled to
 * the saver and from the loader, which store it with writeTo and readFrom.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
  static final AudioCacheMap EMPTY = new AudioCacheMap();
  /** The folder cached audio files go in; AudioCacheService sets it when it is created. */
  static String cacheDirectory = "";
  private final HashMap<String, CacheItem> items = new HashMap<>();
  private CacheListener listener;

  public AudioCacheMap() {
  }

  /**
   * Not synchronized itself; callers hold the lock or, as in readFrom and CREATOR, own a map no
   * other thread sees yet.
   */
  private CacheItem entry(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  @Override
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item : CacheItem.empty();
  }

  @Override
  public String getCacheDirectory() {
    return cacheDirectory;
  }

  @Override
  public synchronized void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public synchronized void setProgress(String key, int progress) {
    entry(key).progress = progress;
  }

  @Override
  public synchronized void setProgressStatus(String key, int progress, CacheState status) {
    // Progress is stored before setStatus, so a listener told of the new status already sees the
    // new progress.
    entry(key).progress = progress;
    setStatus(key, status);
  }

  @Override
  public synchronized void setStatus(String key, CacheState status) {
    CacheItem item = entry(key);
    // Setting the current status again does not notify, so listeners see only real changes.
    if (item.state != status) {
      item.state = status;
      if (listener != null) {
        listener.onStatusChanged(key, status);
      }
    }
  }

  @Override
  public synchronized void setPath(String key, String path) {
    entry(key).path = path;
  }

  @Override
  public synchronized void setCompleted(String key, boolean completed) {
    entry(key).completed = completed;
  }

  @Override
  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  @Override
  public synchronized boolean isCached(String key) {
    return getItem(key).completed;
  }

  @Override
  public synchronized CacheState getStatus(String key) {
    return getItem(key).state;
  }

  @Override
  public String getFilePath(String key) {
    return getCacheDirectory() + "/" + getFileName(key);
  }

  /** A hash of the URI, with the extension of its last path segment. */
  @Override
  public String getFileName(String key) {
    String segment = Uri.parse(key).getLastPathSegment();
    // A last segment without a dot, or a URI with no path segment, gives a name with no extension.
    int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
    // hashCode can be negative, and toHexString then gives the eight hex digits of its two's
    // complement.
    return Integer.toHexString(key.hashCode()) + ((dot >= 0) ? segment.substring(dot) : "");
  }

  @Override
  public String getTempPath(String key) {
    return getFilePath(key) + ".tmp";
  }

  synchronized void writeTo(DataOutput out) throws IOException {
    // The count is written first and readFrom loops that many times, so the field order here and
    // there must stay identical; writeUTF throws UTFDataFormatException for a string over 65535
    // encoded bytes.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      CacheItem item = e.getValue();
      out.writeUTF(e.getKey());
      out.writeUTF(item.state.name());
      out.writeInt(item.progress);
      out.writeUTF(item.path);
      out.writeBoolean(item.completed);
    }
  }

  static AudioCacheMap readFrom(DataInput in) throws IOException {
    AudioCacheMap map = new AudioCacheMap();
    // A zero or negative count gives an empty map; a repeated key reuses its entry, and the later
    // record wins.
    for (int count = in.readInt(); count > 0; count--) {
      CacheItem item = map.entry(in.readUTF());
      item.state = CacheState.valueOf(in.readUTF());
      item.progress = in.readInt();
      item.path = in.readUTF();
      item.completed = in.readBoolean();
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public synchronized void writeToParcel(Parcel out, int flags) {
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      CacheItem item = e.getValue();
      out.writeString(e.getKey());
      out.writeString(item.state.name());
      out.writeInt(item.progress);
      out.writeString(item.path);
      // The boolean is parcelled as an int, 1 or 0, and read back as true for any nonzero value.
      out.writeInt(item.completed ? 1 : 0);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel in) {
      AudioCacheMap map = new AudioCacheMap();
      for (int count = in.readInt(); count > 0; count--) {
        CacheItem item = map.entry(in.readString());
        item.state = CacheState.valueOf(in.readString());
        item.progress = in.readInt();
        item.path = in.readString();
        item.completed = in.readInt() != 0;
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
