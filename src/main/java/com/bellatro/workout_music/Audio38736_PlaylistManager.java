/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome by broadcast. onHandleIntent dispatches on the action: LOAD reads
 * a stored playlist through PlaylistSerializer and checks its age, EXPAND fills a compressed
 * Playlist's tracks from four string-array resources through PlaylistBuilder and can then save it,
 * and SAVE writes a Playlist through the serializer. Each status change goes through setStatus,
 * which keeps it in a volatile field and in private SharedPreferences, so the static getStatus,
 * isLoading and isSaving helpers can read it from any context. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the current serializer and builder and then stops
 * the service.
 */
package com.bellatro.workout_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio38736_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.bellatro.workout_music.Audio38736.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.bellatro.workout_music.Audio38736.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.bellatro.workout_music.Audio38736.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.bellatro.workout_music.Audio38736.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.bellatro.workout_music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST =
            "com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST";

    private static final String EXTRA_FILES_RES_ID =
            "com.bellatro.workout_music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.bellatro.workout_music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bellatro.workout_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bellatro.workout_music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bellatro.workout_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.bellatro.workout_music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used when a LOAD intent carries no max-age extra; 86400000 ms is 24 hours (24 × 60 × 60 ×
     * 1000).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String SHARED_PREF_FILENAME =
            "com.bellatro.workout_music.Audio38736.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the SHARED_PREF_FILENAME preferences.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Last status set by setStatus. It is volatile because onDestroy and broadcastError read it,
     * and onDestroy runs on the main thread rather than the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and read by the worker thread; nothing in this
     * class resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the serializer most recently created by loadPlaylist or savePlaylist, so a cancel or
     * onDestroy can reach the one in progress.
     */
    private volatile PlaylistSerializer playlistSerializer;
    /**
     * Holds the builder of the most recent EXPAND, so onStartCommand and onDestroy can cancel it
     * while build runs.
     */
    private volatile PlaylistBuilder playlistBuilder;

    public Audio38736_PlaylistManager() {
        super("Audio38736_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it works even when no instance of the service is running. It
     * returns UNKNOWN when the key is absent. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREF_KEY)) {
                result = PlaylistStatus.valueOf(preferences.getString(
                        STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * commit writes synchronously, so the worker thread waits for the write before it sends the
     * next broadcast. A receiver that calls getStatus after a broadcast therefore sees the value
     * set before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Only attempt to cancel the serializer if not already in the
            // process of saving
            if (playlistSerializer != null) {
                if (playlistSerializer.isPending() || playlistSerializer.isRunning()) {
                    playlistSerializer.state = CancelState.CANCELLED;
                }
            }
        }

        // Unlike the serializer, the builder is cancelled whatever the current status is.
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status becomes LOADING before the filename is checked, so a missing or empty
            // filename moves from LOADING to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(
                                "com.bellatro.workout_music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancellation flag (the service's, the serializer's or the builder's)
                    // leads to CANCELLED_LOADING and an error broadcast, even if loadPlaylist
                    // returned a playlist.
                    if (!cancelled &&
                            (playlistSerializer == null ||
                                    !playlistSerializer.isCancelled()) &&
                            (playlistBuilder == null ||
                                    !playlistBuilder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.bellatro.workout_music.Audio38736.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The NOT_LOADED broadcast carries the status that loadPlaylist left,
                            // such as STALE or NOT_FOUND, so receivers can tell why no playlist
                            // came back.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bellatro.workout_music.Audio38736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the extra is read, so isLoading and isSaving both report
                // true from this point.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist compressedPlaylist =
                        intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (compressedPlaylist != null) {
                    String compressedPlaylistId = compressedPlaylist.getId();
                    // Each resource id defaults to 0 when absent; passing 0 to getStringArray
                    // makes Resources throw NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still passes the flag
                    // through, and savePlaylist then rejects it with ERROR_SAVING. For example,
                    // flag true with filename "" gives false, while flag true with filename null
                    // gives true and then a save error.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build and returns with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.getId());
                        return;
                    } else if (compressedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before build runs, so a cancel in
                            // onStartCommand can reach it mid-build.
                            playlistBuilder = new PlaylistBuilder(compressedPlaylist.getId(), compressedPlaylist.getActivityClassName());
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesAsStrings = resources.getStringArray(trackTypesResId);

                                // The folder and the expand, playlist and repeat modes are copied
                                // from the compressed playlist, then tracks are added from the
                                // four arrays, read as parallel lists.
                                expandedPlaylist = playlistBuilder.setFolder(compressedPlaylist.getFolder()).
                                        setExpandMode(compressedPlaylist.getExpandMode()).
                                        setPlaylistMode(compressedPlaylist.getPlaylistMode()).
                                        setRepeatMode(compressedPlaylist.getRepeatMode()).
                                        addTracks(files, titles, descriptions,
                                                trackTypesAsStrings).build();
                            }
                        }
                    }

                    // Builder cancellation takes precedence: a playlist that was already built is
                    // discarded and reported as CANCELLED_EXPANDING.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bellatro.workout_music.Audio38736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get the
                        // playlist first. savePlaylist then moves the status on to SAVING and to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, compressedPlaylistId);
                    }
                } else {
                    // Without a playlist extra there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before any validation. savePlaylist checks the playlist and
                // filename and sets SAVING again only when they are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent. A
     * CANCEL therefore takes effect while earlier work is still running, instead of waiting behind
     * it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Marks whichever serializer is current, whether it was made for a load or a save.
                if (playlistSerializer != null) {
                    playlistSerializer.state = CancelState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // stopSelf without a start id asks the service to stop even if other intents are
                // still queued. The CANCEL intent itself is still passed to super below, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and passes the age
     * check; every other outcome returns null with the status set to say why. A new serializer
     * replaces the field first, so cancel and onDestroy can reach it during load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null) {
            try {
                // The time is taken before load, so the age is measured from when the load began,
                // not from when it ended.
                final long currentTimeMillisecs = System.currentTimeMillis();
                playlistSerializer.load(this, filename);

                // On cancel, no playlist is returned and the status stays LOADING. A failure
                // without an exception is an ERROR_LOADING.
                if (!playlistSerializer.isCancelled() &&
                        !playlistSerializer.hasFailed()) {
                    final long ageMillisecs = currentTimeMillisecs - playlistSerializer.timestamp;
                    // maxAgeMillisecs <= 0 disables the age check. A negative age, from a
                    // timestamp later than now, counts as stale. For example, created at 1000, now
                    // 5000 and max 86400000 gives age 4000, which is fresh.
                    if (maxAgeMillisecs <= 0 ||
                            ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
                        // The playlist is read only after the age check passes, and the status
                        // becomes FRESH after the read.
                        playlist = playlistSerializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistSerializer.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported separately from ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching the serializer. Otherwise a new serializer built around the playlist
     * replaces the field. Because the status is SAVING while it runs, onDestroy leaves it alone,
     * though a CANCEL still marks it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistSerializer = new PlaylistSerializer(playlist);

            if (playlistSerializer != null) {
                try {
                    playlistSerializer.save(this, filename);
                    // SAVED is set only when save returns without throwing; any IOException skips
                    // the SAVED broadcast.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bellatro.workout_music.Audio38736.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name, so receivers learn which failure or cancel happened. The
     * filename and playlist id are added only when non-null, so receivers must handle either extra
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bellatro.workout_music.Audio38736.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
