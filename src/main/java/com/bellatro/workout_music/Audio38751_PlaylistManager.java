/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome with a broadcast carrying the filename, playlist or playlist id. Each
 * request first records a PlaylistStatus through setStatus, which keeps the volatile field and a
 * private SharedPreferences entry in step, so the static readStatus helpers can answer from other
 * components. A CANCEL intent is acted on in onStartCommand, on the main thread, where it raises a
 * flag and cancels the current serializer or builder. The worker thread checks those after its
 * step finishes. Loading rejects saved playlists older than a maximum age, and expanding can chain
 * into a save.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results via broadcasts.
 */
public class Audio38751_PlaylistManager extends IntentService {

    /**
     * Created for each EXPAND request and kept afterwards, so onStartCommand and onDestroy can
     * cancel it from another thread and later LOAD requests still see its cancelled state;
     * volatile for that cross-thread access.
     */
    private volatile PlaylistBuilder   builder;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy set its state to CANCELLED from
     * outside the worker thread.
     */
    private volatile PlaylistSerializer serializer;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast read it, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once raised, every later LOAD
     * or EXPAND handled by this service instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super is the name IntentService gives its worker thread.
     */
    public Audio38751_PlaylistManager() {
        super("Audio38751_PlaylistManager");
    }
    /**
     * Returns the saved playlist only when it loaded and is fresh, else null, and leaves the
     * outcome in status: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadSavedPlaylist(final String filename, final long staleTimeMilliSecs) {
        String msg = "loadSavedPlaylist: \"" + filename + "\", " + staleTimeMilliSecs;
        if (BuildConfig.DEBUG) {
            Log.d("PlaylistManager", msg);
        }
        Playlist playlist = null;

        if(BuildConfig.DEBUG) {
            msg = "Checking for playlist: " + filename;
            Log.d("PlaylistManager", msg);
        }
        // A new serializer is made for every load and stored in the field, so a CANCEL arriving
        // during the load reaches this one.
        serializer = new PlaylistSerializer();
        if(serializer != null) {
            try {
                // The clock is read before the load, so the time spent loading does not count
                // toward the playlist's age.
                final long currentTimeMilliSecs = System.currentTimeMillis();
                serializer.load(this, filename);
                // When the load is cancelled, no status is set here, so it stays LOADING from
                // onHandleIntent and null is returned. A failed load is an ERROR_LOADING.
                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    if (BuildConfig.DEBUG) {
                        msg = "mPlaylistSerializer ID = " + serializer.id;
                        Log.d("PlaylistManager", msg);
                    }
                    // Age is measured from the timestamp the serializer read along with the
                    // playlist.
                    final long playlistAge = currentTimeMilliSecs - serializer.timestamp;
                    // A max age of zero or less disables the check. With the one-day default of
                    // 86,400,000 ms, a playlist saved 3,600,000 ms ago is fresh and one saved
                    // 90,000,000 ms ago is stale. A negative age, from a timestamp later than now,
                    // is stale too.
                    if (staleTimeMilliSecs <= 0L || 0L <= playlistAge && playlistAge <= staleTimeMilliSecs) {
                        playlist = serializer.readPlaylist(this);
                        msg = "playlist ID = " + playlist.getId();
                        if (BuildConfig.DEBUG) {
                            Log.d("PlaylistManager", msg);
                        }
                        if (BuildConfig.DEBUG) {
                            msg = "Playlist deemed fresh, age: " + playlistAge + "ms, loaded: " + filename;
                            Log.d("PlaylistManager", msg);
                        }
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        if(BuildConfig.DEBUG) {
                            msg = "Playlist deemed stale, age: " + playlistAge + "ms, rejected: " + filename;
                            Log.d("PlaylistManager", msg);
                        }
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (serializer.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the status persisted by setStatus from the same preferences name, so any context of
     * the app can check progress without binding to the service. Returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        String name = "com.bellatro.workout_music.Audio38751.PlaylistManager";
        SharedPreferences sharedPrefs = cw.getSharedPreferences(name, MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // The stored string is an enum constant name as written by setStatus; valueOf throws
            // IllegalArgumentException for any other string.
            statusEnum = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            if (BuildConfig.DEBUG) {
                String msg = "got Status from prefs: " + statusEnum;
                Log.d("PlaylistManager", msg);
            }
        }
        return statusEnum;
    }
    /**
     * Writes the playlist through a new serializer and broadcasts PLAYLIST_SAVED with the
     * filename, or sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (BuildConfig.DEBUG) {
            String msg = "savePlaylist(), filename: " + filename;
            Log.d("PlaylistManager", msg);
            msg = "playlist: " + playlist;
            Log.d("PlaylistManager", msg);
        }

        // A null playlist, or a null or empty filename, fails before any serializer is made; the
        // error broadcast then carries the filename only if it is non-null.
        if(null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            // While status is SAVING, onDestroy leaves the serializer uncancelled.
            setStatus(PlaylistStatus.SAVING);

            if(BuildConfig.DEBUG) {
                String msg = "Saving playlist to: \"" + filename + "\"";
                Log.d("PlaylistManager", msg);
            }
            // Replacing the field means a CANCEL now targets this save serializer rather than any
            // earlier one.
            serializer = new PlaylistSerializer(playlist);

            if (BuildConfig.DEBUG) {
                String msg = "playlist ID = " + playlist.getId();
                Log.d("PlaylistManager", msg);
                msg = "mPlaylistSerializer ID = " + serializer.id;
                Log.d("PlaylistManager", msg);
            }
            if(serializer != null) {
                try {
                    serializer.save(this, filename);
                    // SAVED is committed before the broadcast, so receivers that call readStatus
                    // see the final state.
                    setStatus(PlaylistStatus.SAVED);
                    if (BuildConfig.DEBUG) {
                        String msg = "broadcastSaved(), status: " + status;
                        Log.d("PlaylistManager", msg);
                    }
                    Intent saved = new Intent();
                    saved.setAction("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(saved);
                } catch (IOException ioe) {
                    // A failed write sends the filename with the error so receivers can tell which
                    // save failed.
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    /**
     * Keeps the volatile field and the persisted copy in step. commit() blocks until the value is
     * written, which orders it before any broadcast that follows; every caller in this class runs
     * on the worker thread.
     */
    private void setStatus(final PlaylistStatus statusEnum) {
        status = statusEnum;
        String name = "com.bellatro.workout_music.Audio38751.PlaylistManager";
        SharedPreferences sharedPrefs = getSharedPreferences(name, MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
            if(sharedPrefsEdit != null) {
                sharedPrefsEdit.putString("STATUS",statusEnum.name());
                sharedPrefsEdit.commit();
            }
        }
    }
    /**
     * Sends the ERROR broadcast with the current status name, so callers set the specific failure
     * status first. The filename and playlist id extras are added only when non-null, so receivers
     * must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        if (BuildConfig.DEBUG) {
            String msg = "broadcastError(), status: " + status;
            Log.d("PlaylistManager", msg);
        }
        Intent intent = new Intent();
        intent.setAction("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * These helpers query the persisted status rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == readStatus(cw);
    }
    /**
     * False once a load has finished with FRESH, STALE or an error status, and for every other
     * status but these two.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return PlaylistStatus.LOADING   == s
                || PlaylistStatus.EXPANDING == s;
    }
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return PlaylistStatus.SAVING == s
                || PlaylistStatus.EXPANDING == s;
    }

    @Override public void onCreate() {
        super.onCreate();
    }
    /**
     * Runs on the main thread for every start request, before the intent is queued for
     * onHandleIntent.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String msg;
        if (intent != null) {
            final String action = intent.getAction();

            if (BuildConfig.DEBUG) {
                msg = "onStartCommand() - action: " + action;
                Log.d("PlaylistManager", msg);
            }
            // CANCEL is handled here because onHandleIntent processes intents one at a time and
            // would only reach this one after the current request finished.
            if("com.bellatro.workout_music.Audio38751.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(null != serializer) {
                    serializer.state = CancelState.CANCELLED;
                }
                if(null != builder) {
                    builder.cancel();
                }
                // stopSelf() asks for the service to stop, which leads to onDestroy; the CANCEL
                // intent is still passed to super below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Cancels a serializer or builder that is pending or running when the service stops. A
     * serializer is left alone while status is SAVING, so a save in progress is not marked
     * cancelled.
     */
    @Override public void onDestroy() {
        if(status != PlaylistStatus.SAVING
          && serializer != null) {
            if (serializer.isPending() || serializer.isRunning()) {
                serializer.state = CancelState.CANCELLED;
            }
        }
        if(builder != null
          && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn and dispatches on the action
     * string. LOAD, EXPAND and SAVE each end with one outcome broadcast, and an expansion that is
     * saved adds the save's own broadcast.
     */
    @Override protected void onHandleIntent(Intent intent) {
        String msg;
        if (intent != null) {
            String action = intent.getAction();

            if (BuildConfig.DEBUG) {
                msg = "onHandleIntent() - action: " + action;
                Log.d("PlaylistManager", msg);
            }
            if ("com.bellatro.workout_music.Audio38751.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true during the
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME");
                // A missing max age defaults to one day, 86,400,000 ms; passing zero or less
                // accepts any age.
                final long staleTimeMilliSecs = intent.getLongExtra("com.bellatro.workout_music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                if (null != filename && !"".equals(filename)) {
                    if (BuildConfig.DEBUG) {
                        msg = "handleLoading: \"" + filename + "\", " + staleTimeMilliSecs + ", mCancelled: " + cancelled;
                        Log.d("PlaylistManager", msg);
                    }
                    playlist = loadSavedPlaylist(filename, staleTimeMilliSecs);
                    // Cancellation is checked after the load whatever its result: through the
                    // flag, the serializer's state, or a builder left from an earlier EXPAND in
                    // this instance. It overrides even a successfully loaded playlist.
                    if (cancelled
                            || (null != serializer && serializer.isCancelled())
                            || (null != builder && builder.isCancelled()
                    )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (BuildConfig.DEBUG) {
                            msg = "broadcastLoaded(), status: " + status;
                            Log.d("PlaylistManager", msg);
                        }
                        if (null != playlist) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);

                            loaded.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);
                            loaded.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", filename);

                            this.sendBroadcast(loaded);
                        }
                    } else {
                        // The STATUS extra carries the status set by loadSavedPlaylist, such as
                        // STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
                        if (BuildConfig.DEBUG) {
                            msg = "broadcastNotLoaded(), status: " + status;
                            Log.d("PlaylistManager", msg);
                        }
                        Intent loaded = new Intent();
                        loaded.setAction("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        loaded.putExtra("com.bellatro.workout_music.PlaylistManager.extra.STATUS", status.name());
                        loaded.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loaded);
                    }
                } else {
                    // A null or empty filename is rejected without creating a serializer.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.bellatro.workout_music.Audio38751.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // Resource ids default to 0 when absent; each must name a string array, since
                    // getStringArray throws Resources.NotFoundException for an id it cannot
                    // resolve.
                    final int filesResId = intent.getIntExtra("com.bellatro.workout_music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.bellatro.workout_music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.bellatro.workout_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.bellatro.workout_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and the flag; a null filename passes this
                    // test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.bellatro.workout_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(BuildConfig.DEBUG) {
                        msg = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                        Log.d("PlaylistManager", msg);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL received earlier stops the request before any builder is made; the
                    // error carries the playlist id but no filename.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if(playlist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // The builder is stored in the field before building, so a CANCEL
                            // during build() can reach it through onStartCommand.
                            builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (builder != null) {
                                String[] trackFilenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The four playlist values are applied before the track arrays,
                                // then build() produces the result.
                                expandedPlaylist
                                        = builder
                                        .setFolder(playlist.getFolder())
                                        .setExpandMode(playlist.getExpandMode())
                                        .setPlaylistMode(playlist.getPlaylistMode())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .addTracks(trackFilenames, titles, descriptions, trackTypes).build();
                                msg = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                                if (BuildConfig.DEBUG) {
                                    Log.d("PlaylistManager", msg);
                                }
                                msg= "mPlaylistBuilder ID = " + builder.getId();
                                if (BuildConfig.DEBUG) {
                                    Log.d("PlaylistManager", msg);
                                }
                                msg= "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                                if (BuildConfig.DEBUG) {
                                    Log.d("PlaylistManager", msg);
                                }
                            }
                        }
                    }
                    // A builder cancelled during build takes precedence over any playlist it
                    // returned.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (BuildConfig.DEBUG) {
                            msg = "broadcastExpanded(), status: " + status;
                            Log.d("PlaylistManager", msg);
                        }
                        if (null != expandedPlaylist) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            expanded.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                            expanded.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            this.sendBroadcast(expanded);
                        }
                        // The expanded broadcast goes out before saving. The save then moves
                        // status to SAVING and on to SAVED or ERROR_SAVING, so after such a
                        // request the persisted status is a save status, not EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources or the builder were unavailable or build() gave
                        // no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a playlist extra, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bellatro.workout_music.Audio38751.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and does its own null and empty checks on both
                // extras.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
                final String filename = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.bellatro.workout_music.Audio38751.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

}
