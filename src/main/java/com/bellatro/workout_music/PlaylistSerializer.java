/*
 * Writes one playlist as a JSON object, with its tracks and play order, to a private app file, or
 * reads such a file into a new Playlist kept for readPlaylist. After either operation, id and
 * timestamp mirror that playlist. Both operations set the shared state to RUNNING first and
 * FINISHED last. load also checks for CANCELLED between buffers and tracks, and it never
 * overwrites a cancel.
 */
package com.bellatro.workout_music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON in the app's files, or loads one back. A playlist manager sets state to
 * CANCELLED from the main thread; loading stops then, saving goes on.
 */
public class PlaylistSerializer extends PlaylistTask {
    /** The playlist's id. */
    String id;
    /**
     * The playlist's creation (expansion) time, not the save time: screens save their playlist
     * again every time they stop, and it must still grow stale.
     */
    long timestamp;
    /**
     * Set by the saving constructor or by a successful load. A failed or cancelled load leaves it
     * unchanged.
     */
    private Playlist playlist;

    /** For loading. */
    public PlaylistSerializer() {
    }

    /** For saving. */
    public PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
        this.id = playlist.getId();
        this.timestamp = playlist.createdMillis;
    }

    /**
     * Throws FileNotFoundException when there is no such file. Malformed contents leave the state
     * FAILED, without an exception.
     */
    void load(Context context, String filename) throws IOException {
        // RUNNING overwrites any earlier state, including a cancel that came before load started.
        state = CancelState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            // A cancel mid-read leaves a partial buffer. After that, the parse fails or the checks
            // below return, and none of them publish a result or change the state.
            for (int n; (n = in.read(buffer)) > 0 && state != CancelState.CANCELLED; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            // Decoding only once the whole file is read keeps a multi-byte character that was
            // split across two buffers intact.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            JSONArray items = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < items.length(); i++) {
                if (state == CancelState.CANCELLED) {
                    return;
                }
                JSONObject item = items.getJSONObject(i);
                // uri and type are required and throw when absent. The other fields fall back to
                // empty strings.
                tracks.add(new AudioItem(item.getString("uri"), item.optString("title"), item.optString("description"),
                        TrackType.valueOf(item.getString("type")), item.optString("artist"), item.optString("album"),
                        item.optString("year")));
            }
            // save writes expandMode only when it is set, so a missing key means null.
            String expandMode = json.optString("expandMode", null);
            Playlist loaded = new Playlist(json.getString("id"), json.optString("folder", null),
                    json.optString("activityClassName", null), expandMode == null ? null : ExpandMode.valueOf(expandMode),
                    PlaylistMode.valueOf(json.getString("playlistMode")), RepeatMode.valueOf(json.getString("repeatMode")),
                    tracks, json.getLong("timestamp"));
            // currentIndex and order are set after construction. order stays null when the key is
            // absent, matching save(), which omits it then.
            loaded.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                loaded.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    loaded.order[i] = order.getInt(i);
                }
            }
            // A cancel that arrives during parsing throws the parsed playlist away.
            if (state != CancelState.CANCELLED) {
                playlist = loaded;
                id = loaded.getId();
                timestamp = loaded.createdMillis;
                state = CancelState.FINISHED;
            }
        } catch (JSONException | IllegalArgumentException e) {
            if (state != CancelState.CANCELLED) {
                state = CancelState.FAILED;
            }
        }
    }

    /** The playlist last loaded. */
    Playlist readPlaylist(Context context) {
        return playlist;
    }

    void save(Context context, String filename) throws IOException {
        state = CancelState.RUNNING;
        byte[] data;
        try {
            JSONArray tracks = new JSONArray();
            // Requires a playlist, either from the saving constructor or from an earlier
            // successful load.
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getType().name())
                        .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
            }
            // A null folder or owner writes no key, because JSONObject.put with a null value
            // removes the key; load then reads them back as null.
            JSONObject json = new JSONObject().put("id", id).put("timestamp", timestamp)
                    .put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                    .put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
            if (playlist.expandMode != null) {
                json.put("expandMode", playlist.expandMode.name());
            }
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            // The whole document is encoded before the file is opened, so a JSON error leaves the
            // existing file untouched.
            data = json.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // No cancel check happens here; FINISHED replaces a cancel set meanwhile.
        state = CancelState.FINISHED;
    }

    boolean hasFailed() {
        return state == CancelState.FAILED;
    }
}
