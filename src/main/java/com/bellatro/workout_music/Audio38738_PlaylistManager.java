/*
 * Loads, expands and saves playlists in the background in response to action intents, and reports
 * each outcome as a broadcast. Each request passes through onStartCommand, which acts on CANCEL at
 * once and hands every intent to the superclass, which queues it for onHandleIntent on one worker
 * thread. Progress is kept as a PlaylistStatus, both in a field and in private SharedPreferences,
 * so the static helpers can read it from any context. The current builder and serializer sit in
 * fields so that a cancel request or onDestroy can signal the operation while it is still running.
 */
package com.bellatro.workout_music;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio38738_PlaylistManager extends IntentService {

    /**
     * Holds the latest value passed to setStatus; broadcastError and broadcastNotLoaded read it so
     * each broadcast carries the status reached just before it was sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only by a CANCEL intent in onStartCommand, which runs on the main thread; the
     * worker reads it after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel a build in progress.
     */
    private volatile PlaylistBuilder builder;

    private volatile PlaylistSerializer serializer;

    public Audio38738_PlaylistManager() {
        super("Audio38738_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Since we're destroying the service, kill any playlist operations going on right now too...
        if (status != PlaylistStatus.SAVING) {
            // A serializer is cancelled only when the status is not SAVING, so a save that is
            // under way is left to finish writing its file; the builder below is cancelled
            // whatever the status.
            if (serializer != null && (serializer.isPending() || serializer.isRunning())) {
                serializer.state = CancelState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bellatro.workout_music.Audio38738.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day when the extra is absent; a value of zero or
                // less turns off the age check in loadSavedPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.bellatro.workout_music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty path fails at once with ERROR_LOADING, and the error
                // broadcast omits the filename when the path is null.
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    final Playlist playlist = loadSavedPlaylist(path, maxAgeMillis);
                    // A cancel can arrive while the load is running, so all three flags are
                    // checked afterwards, and a cancel wins even when a playlist was read, which
                    // is then discarded.
                    if (cancelled || (serializer != null && serializer.isCancelled())
                            || (builder != null && builder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, path);
                        } else {
                            // A null playlist here means the status is STALE, NOT_FOUND or
                            // ERROR_LOADING, and the broadcast carries that status so a receiver
                            // can tell the cases apart.
                            broadcastNotLoaded(path);
                        }
                    }
                }
            } else if ("com.bellatro.workout_music.Audio38738.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sparsePlaylist = intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
                if (sparsePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = sparsePlaylist.getId();
                    final int filesResId = intent.getIntExtra("com.bellatro.workout_music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.bellatro.workout_music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("com.bellatro.workout_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.bellatro.workout_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String path = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME");
                    // An empty path forces saving off. A null path still reads the extra, and
                    // savePlaylist later rejects it with ERROR_SAVING and an error broadcast.
                    final boolean savedAfterExpanding = ("".equals(path)) ? false :
                            intent.getBooleanExtra("com.bellatro.workout_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist addedToPlaylist = null;
                    // A cancel that arrived before expansion reports CANCELLED_EXPANDING and
                    // returns before any resources are read or a builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sparsePlaylist.getId());
                        addedToPlaylist = null;
                        return;
                    } else if (sparsePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so that a CANCEL handled on the
                            // main thread can call cancel on this builder while build runs.
                            builder = new PlaylistBuilder(sparsePlaylist.getId(),
                                    sparsePlaylist.getActivityClassName());
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descrResId);
                                final String[] trackTypes = res.getStringArray(typesResId);
                                // Copies folder, expand, playlist and repeat modes from the sparse
                                // playlist, then adds tracks from the four string arrays, which
                                // are passed together in this order.
                                addedToPlaylist = builder
                                        .setFolder(sparsePlaylist.getFolder())
                                        .setExpandMode(sparsePlaylist.getExpandMode())
                                        .setPlaylistMode(sparsePlaylist.getPlaylistMode())
                                        .setRepeatMode(sparsePlaylist.getRepeatMode())
                                        .addTracks(files, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build that was cancelled is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (addedToPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is broadcast before it is saved, so listeners
                        // receive it even when the save then fails; savePlaylist sends its own
                        // saved or error broadcast.
                        broadcastExpanded(addedToPlaylist);
                        if (savedAfterExpanding) {
                            savePlaylist(addedToPlaylist, path);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.bellatro.workout_music.Audio38738.PlaylistManager.action.SAVE".equals(action)) {
                // The playlist and path are not checked here; savePlaylist validates them and sets
                // ERROR_SAVING itself.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
                final String pathToSaveTo = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, pathToSaveTo);
            } else if ("com.bellatro.workout_music.Audio38738.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String path, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.STATUS", status.name());
        if (path != null) {
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", path);
        }
        if (playlistId != null) {
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * A null playlist sends nothing.
     */
    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * As with expansion, a null playlist is silently skipped, so callers send the not-loaded
     * broadcast instead.
     */
    private void broadcastLoaded(Playlist playlist, final String path) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", path);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", path);
        sendBroadcast(intent);
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when the key has never been
     * written; a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.bellatro.workout_music.Audio38738.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The current time is taken before load, so the time spent reading does not add to the age.
     * Example: with a one-day maximum of 86,400,000 ms and a saved timestamp 100,000,000 ms
     * earlier, the age exceeds the limit, so the status becomes STALE and null is returned. A
     * timestamp in the future gives a negative age, which is also treated as stale.
     */
    private Playlist loadSavedPlaylist(final String path,
                                       long maxAgeMillis) {
        Playlist playlist = null;
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                serializer.load(this, path);
                // When the serializer was cancelled without failing, no branch runs, so the status
                // stays LOADING and onHandleIntent reports the cancellation.
                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    final long playlistAge = timeNow - serializer.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = serializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (serializer.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + path);
                // A missing file is reported as NOT_FOUND, separately from other IO errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty path with ERROR_SAVING before any serializer is
     * made.
     */
    private void savePlaylist(final Playlist playlist, final String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field while the status is SAVING means onDestroy will not cancel this
            // serializer.
            serializer = new PlaylistSerializer(playlist);
            if (serializer != null) {
                try {
                    serializer.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", path);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
            }
        }
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * getStatus in another context sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.bellatro.workout_music.Audio38738.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can signal the running
     * builder and serializer while the worker is busy. The CANCEL intent is still passed to the
     * superclass and later reaches onHandleIntent, where it does nothing. stopSelf asks for the
     * service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bellatro.workout_music.Audio38738.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = CancelState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
