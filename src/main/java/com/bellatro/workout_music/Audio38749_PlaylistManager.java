/*
 * Runs playlist work on a background worker: loading a saved playlist and checking its age,
 * expanding a playlist with tracks read from string-array resources and optionally saving it, and
 * saving a playlist to a file. Each request arrives as an intent, and its action picks the branch
 * in onHandleIntent. Results go out as broadcasts carrying the filename, the playlist ID or the
 * playlist, plus the status for error and not-loaded cases. The status is kept in a volatile field
 * and also committed to private SharedPreferences, so the static readers can query it from other
 * components. A CANCEL intent is acted on at once in onStartCommand by flagging the current
 * serializer and builder, which the worker checks after its long steps.
 */
package com.bellatro.workout_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio38749_PlaylistManager extends IntentService {

    /**
     * The serializer and builder fields hold whichever object the worker created last. They are
     * volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistSerializer     playlistSerializer;
    private volatile PlaylistBuilder        playlistBuilder;
    /**
     * Set by a CANCEL intent and never cleared within this instance, so every later LOAD or EXPAND
     * handled by the same instance reports as cancelled.
     */
    private volatile boolean                cancelled;

    /**
     * In-memory copy of the last status, written by setStatus and read by the broadcasts, so each
     * branch must call setStatus before it broadcasts.
     */
    private volatile PlaylistStatus  status  =   PlaylistStatus.UNKNOWN;


    public Audio38749_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio38749_PlaylistManager");
    }


                                            //----------------------------
                                            // Public Service Management...
    @Override
    public void onCreate() {

            super.onCreate();

    }

    /**
     * CANCEL is handled here rather than in onHandleIntent because intents reach onHandleIntent
     * one at a time, so a queued cancel would run only after the work it was meant to stop. The
     * serializer's state is set directly and the builder's cancel() is called, and the worker
     * notices both through isCancelled(). The intent is still passed to super, which queues it,
     * and onHandleIntent then ignores the queued CANCEL.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startid) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.bellatro.workout_music.Audio38749.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistSerializer != null) { playlistSerializer.state = CancelState.CANCELLED; }
                if (playlistBuilder    != null) { playlistBuilder.cancel();    }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * The builder is cancelled whatever the status, so an expansion is cut short. The serializer
     * is left running whenever the status is SAVING, and that includes a save that follows an
     * expansion.
     */
    @Override
    public void onDestroy() {

        // a save in progress is allowed to finish
        if (status != PlaylistStatus.SAVING && playlistSerializer != null &&
            (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
            playlistSerializer.state = CancelState.CANCELLED;
        }

        if (playlistBuilder    != null && (playlistBuilder.isPending()    || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }


                                            //----------------------------
                                            // IntentService Overrides...
    @Override
    protected void onHandleIntent(final Intent intent) {

            // Runs on the worker thread for one intent at a time and dispatches on the action. An
            // unknown or missing action falls through with no status change and no broadcast.
            String action = null;

            if (intent != null) {

                action = intent.getAction();

                if      ("com.bellatro.workout_music.Audio38749.PlaylistManager.action.LOAD".equals(action)) {

                    setStatus(PlaylistStatus.LOADING);

                    String filename = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME");

                    // Without a MAX_AGE extra, a saved playlist older than one day (86,400,000 ms)
                    // counts as stale.
                    long maxAgeMSecs = intent.getLongExtra("com.bellatro.workout_music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                    // An empty or missing filename fails at once with ERROR_LOADING, and when the
                    // filename is null the error broadcast carries neither a filename nor an ID.
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                    else {

                        Playlist playlist = loadSavedPlaylist(filename, maxAgeMSecs);


                        // Cancellation is checked after the load returns, so a cancel that arrives
                        // mid-load turns the result into CANCELLED_LOADING even if a playlist was
                        // read. The builder tested here is whatever builder an earlier EXPAND left
                        // in the field.
                        if (cancelled ||
                            ((playlistSerializer != null) && playlistSerializer.isCancelled()) ||
                            ((playlistBuilder    != null) && playlistBuilder.isCancelled())  ) {

                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);

                        }
                        else {
                            // finished, either successfully or not - tell our subscribers...
                            if (playlist != null) {
                                // The status is FRESH at this point, and the loaded broadcast
                                // sends the playlist and filename but no status extra.
                                broadcastLoaded(filename, playlist);
                            }
                            else {
                                broadcastNotLoaded(filename);
                            }
                        }

                    }

                } //load playlist
                else if ("com.bellatro.workout_music.Audio38749.PlaylistManager.action.EXPAND".equals(action)) {

                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist playlist = intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
                    Playlist expandedPlaylist = null;

                    String playlistID = null;

                    if (playlist != null) {

                        playlistID = playlist.getId();

                        // Any missing resource ID defaults to 0, and the four arrays read with
                        // these IDs are handed together to addTracks.
                        int filesResID = intent.getIntExtra           ("com.bellatro.workout_music.PlaylistManager.extra.FILES_RES_ID",        0);
                        int titlesResID = intent.getIntExtra          ("com.bellatro.workout_music.PlaylistManager.extra.TITLES_RES_ID",       0);
                        int descriptionsResID = intent.getIntExtra    ("com.bellatro.workout_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  0);
                        int trackTypesResID = intent.getIntExtra    ("com.bellatro.workout_music.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
                        String filename = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME");
                        // An empty filename disables saving. A null filename passes this test and
                        // is then rejected by savePlaylist with ERROR_SAVING and an error
                        // broadcast.
                        boolean saveAfterExpanding = (!"".equals(filename) &&
                                intent.getBooleanExtra("com.bellatro.workout_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                        // The flag is tested before any resources are read, so an earlier cancel
                        // skips both the build and the save.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.getId());
                            return;
                        }
                        else if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the field before building, so a CANCEL
                                // handled on the main thread can reach it while build runs.
                                playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());

                                if (playlistBuilder != null) {
                                    // The expanded playlist keeps the source's folder and its
                                    // expand, playlist and repeat modes, and only its tracks come
                                    // from the resources.
                                    String[] filenames = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);

                                    //copy extant properties
                                    expandedPlaylist = playlistBuilder
                                            .setFolder(playlist.getFolder())
                                            .setExpandMode(playlist.getExpandMode())
                                            .setPlaylistMode(playlist.getPlaylistMode())
                                            .setRepeatMode(playlist.getRepeatMode())

                                            .addTracks(filenames, titles, descriptions, trackTypes)

                                    .build();

                                }
                            }
                        }


                        // A cancelled builder is reported as CANCELLED_EXPANDING whatever build
                        // returned, and nothing is saved.
                        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                        else {
                            // finished, either successfully or not - tell our subscribers...
                            if (expandedPlaylist != null) {
                                // EXPANDED is broadcast before saving, so subscribers get the
                                // playlist even if the save then fails. A save moves the status on
                                // through SAVING to SAVED or ERROR_SAVING and sends its own
                                // broadcast.
                                setStatus(PlaylistStatus.EXPANDED);
                                broadcastExpanded(expandedPlaylist);
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistID);
                            }
                        }

                    }
                    else {
                        // With no PLAYLIST extra, playlistID is still null here, so the error
                        // broadcast carries only the status.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }

                } //expand playlist
                else if ("com.bellatro.workout_music.Audio38749.PlaylistManager.action.SAVE".equals(action)) {

                    // SAVING is set before the arguments are checked. savePlaylist then sets it
                    // again, or replaces it with ERROR_SAVING for a null playlist or a null or
                    // empty filename.
                    setStatus(PlaylistStatus.SAVING);

                    Playlist playlist = intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
                    String filename = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME");

                    savePlaylist(playlist, filename);

                } //save
                else if ("com.bellatro.workout_music.Audio38749.PlaylistManager.action.CANCEL".equals(action)) {

                    //do nothing here, cancelled by onStartCommand()

                }

            }

    }


                                            //----------------------------
                                            // Private Methods...
    private Playlist loadSavedPlaylist(String filename, long maxAgeMSecs) {
        // Returns the playlist only when the file loads, the load is not cancelled and the
        // playlist is young enough. Every other outcome returns null with the reason left in
        // status: NOT_FOUND, ERROR_LOADING, STALE, or unchanged on cancel.
        Playlist playlist = null;

        // Each load puts a new serializer in the shared field, so the cancel paths reach the one
        // now working.
        playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null) {
            try {
                // The clock is read before load, so time spent reading the file does not add to
                // the playlist's age.
                long loadMSecs = System.currentTimeMillis();
                playlistSerializer.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it, which
                // is LOADING on the LOAD path. A failed load returns null as ERROR_LOADING.
                if (playlistSerializer.isCancelled() || playlistSerializer.hasFailed()) {
                    if (playlistSerializer.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // With the one-day default, a timestamp 90,000,000 ms before loadMSecs gives
                    // an age above 86,400,000 and so STALE. A timestamp later than loadMSecs gives
                    // a negative age, which is also STALE.
                    long ageMSecs = loadMSecs - playlistSerializer.timestamp;

                    // a non-positive max age accepts playlists of any age
                    if (maxAgeMSecs > 0 && (ageMSecs < 0 || ageMSecs > maxAgeMSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistSerializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }


                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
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
     * Both EXPAND and SAVE use this method. A save ends in a SAVED broadcast on success, or in an
     * ERROR broadcast on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // The new serializer goes in the shared field, where onDestroy reads it alongside the
            // SAVING status.
            playlistSerializer = new PlaylistSerializer(playlist);

            if (playlistSerializer != null) {
                try {
                    playlistSerializer.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
           
        }

    }


                                            //----------------------------
                                            // Status
    private void setStatus(PlaylistStatus s) {

        // The status is kept in memory for the broadcasts and onDestroy, and also stored under
        // STATUS in a private preferences file for readStatus.
        status = s;

        SharedPreferences sharedPrefs = getSharedPreferences("com.bellatro.workout_music.Audio38749.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", s.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows.
                prefsEditor.commit();
            }
        }

    }


    /**
     * Reads the status from the same preferences file and key that setStatus writes, and returns
     * UNKNOWN when nothing has been stored yet. It needs only a Context, not a running service.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences("com.bellatro.workout_music.Audio38749.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored name is not a constant of PlaylistStatus, so
            // renaming a constant breaks reading statuses written under the old name.
            s = PlaylistStatus.valueOf(statusStr);
        }

        return s;
    }

    /**
     * Sends the shared ERROR broadcast, whose status extra tells which operation failed and how.
     * The filename and playlist ID extras are each added only when non-null.
     */
    private void broadcastError(String filename, final String playlistID) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        sendBroadcast(broadcastIntent);
    }


                                            //----------------------------
                                            // Broadcast Playlist Loading

    private void broadcastNotLoaded(final String filename) {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status extra tells NOT_FOUND, STALE and ERROR_LOADING apart, since no playlist
            // arrives in any of these cases.
            broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(broadcastIntent);
    }

    private void broadcastLoaded(final String filename, Playlist playlist) {
            if (playlist != null) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);
                broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(broadcastIntent);
            }
    }

    /**
     * These checks read the last committed status rather than asking the worker, so they report
     * what setStatus last wrote. EXPANDING counts as true in both combined checks.
     */
    static boolean         isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean         isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean         isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }


                                            //----------------------------
                                            // Broadcast Playlist Expanding
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST", playlist);
            // The ID is sent alongside the playlist so receivers can match the result to the
            // EXPAND request they made.
            broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

            sendBroadcast(broadcastIntent);
        }
    }


                                            //----------------------------
                                            // Broadcast Saved Playlists
    private void broadcastSaved(final String filename) {
        // The save broadcast carries only the filename, because the status is always SAVED by the
        // time it is sent.
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bellatro.workout_music.PlaylistManager.extra.FILENAME", filename);

        sendBroadcast(broadcastIntent);
    }


}
