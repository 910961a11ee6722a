/*
 * Android service that owns at most one MediaPlayer at a time. Screens bind through ServiceBinder
 * to read state and position and to set the playlist and modes, and they start it with the action
 * intents handled in onStartCommand. Loading a track releases the old player, broadcasts
 * TRACK_CHANGED and the now-playing text, then prepares a new player asynchronously. The prepared,
 * completion and error callbacks drive later state changes, each of which is copied into the held
 * playlist and broadcast as STATE_CHANGED. Completion asks the playlist for the next track, so the
 * repeat and shuffle rules live in Playlist.
 */
package com.bellatro.workout_music;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist the screens hand it, bound for queries and started with the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions. Each change goes out as a broadcast the screens' receivers read.
 * Assets play from the playlist folder, remote files and live streams from their URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION = "com.bellatro.workout_music.audio.action.";
    private static final String BROADCAST = "com.bellatro.workout_music.broadcast.";
    private static final String EXTRA = "com.bellatro.workout_music.extra.";

    private Playlist playlist;
    private MediaPlayer player;
    /** The item loaded in the player, null when nothing is. */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Used while no playlist is held: getRepeatMode falls back to it, and setRepeatMode writes
     * both it and the playlist.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;
    /** Cleared by the screens whenever the user picks, pauses or stops a track. */
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and changes nothing. The
        // constant-first equals calls keep a null action from throwing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // The extra defaults to -1 when absent, so play keeps the playlist's current track.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            playlist.previous();
            load(playlist.getCurrentItem());
        } else if (playlist != null && getNextAction().equals(action)) {
            // MANUAL skips the repeat-one rule and always wraps past the last track, so the button
            // always moves.
            playlist.next(TrackAdvanceReason.MANUAL);
            load(playlist.getCurrentItem());
        }
        // Not sticky, so after the process is killed the system does not restart the service with
        // a null intent, and playback does not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Only swaps the playlist; what is playing goes on. */
    void setPlaylist(Playlist playlist) {
        // The player keeps its loaded item. Because play compares items by uri, a new playlist
        // holding the same track resumes it instead of reloading it.
        this.playlist = playlist;
    }

    /** Brings the held playlist's player state in line with the player. */
    void refresh() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    PlayerState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri for untitled tracks; for example, an item with title "" and uri
        // run.mp3 shows run.mp3.
        return currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
    }

    /** A track is loaded and ready, so it has a duration and a position. */
    boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** The loaded track comes over the network. */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Milliseconds; -1 when no track is prepared. */
    int getDuration() {
        // Guarded because the player is null after stop and has no duration while Preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Milliseconds; -1 when no track is prepared. */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int milliseconds) {
        if (isPrepared()) {
            player.seekTo(milliseconds);
            // The broadcast carries the requested position and goes out at once, not when the seek
            // completes.
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", milliseconds);
            sendBroadcast(intent);
        }
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    PlaylistMode getPlaylistMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    /** Plays the track at the index (else the current one); a paused same track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An invalid index, such as the -1 default, leaves the current track as it is.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        // For the same uri with a live player, a paused track resumes and a playing or preparing
        // one is left alone. Otherwise the track loads from the start; a null currentItem never
        // matches.
        if (item != null && item.isSameItem(currentItem) && state != PlayerState.Stopped) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            load(item);
        }
    }

    private void pause() {
        // Only a playing track pauses. A pause while Preparing is ignored, so onPrepared still
        // starts playback.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /** Stops and releases the player; the service ends once no screen is bound. */
    private void stop() {
        release();
        // Cleared before Stopped is broadcast, so a receiver that queries the service then sees no
        // track and the no_track text.
        currentItem = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void load(AudioItem item) {
        // A null item, as from an empty playlist, stops the service instead of loading.
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so its callbacks can no longer fire for the previous
        // track.
        release();
        currentItem = item;
        // These broadcasts go out before Preparing, so screens show the new track while it loads.
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.getUri();
                // Asset uris are relative to the playlist folder: folder warmup and uri a.mp3 open
                // warmup/a.mp3. A null or empty folder opens the uri at the asset root. Every
                // caller of load already holds a playlist.
                String folder = playlist.getFolder();
                if (folder != null && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own reference to the file, so the descriptor can be closed
                // right after setDataSource.
                afd.close();
            } else {
                // Remote files and streams play from the uri directly; the cache index is not
                // consulted here.
                player.setDataSource(item.getUri());
            }
            // Preparation is asynchronous, so a network source does not block the main thread;
            // onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException e) {
            // Covers a missing asset or a rejected data source. No prepared callback will come, so
            // fail reports the error and stops.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle rules; stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With COMPLETED, next replays the track under repeat-one and returns false at the end
        // with repeat off, which stops the service.
        if (playlist != null && playlist.next(TrackAdvanceReason.COMPLETED)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Stops on the failed track; its error goes out after Stopped, so the screens keep showing it. */
    private void fail() {
        Intent intent = broadcastIntent("ERROR");
        // The message is built before stop clears currentItem, so it names the failed track rather
        // than the no_track text.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playback, getNowPlayingText()));
        stop();
        sendBroadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        // refresh copies the state into the held playlist before the broadcast, so a receiver
        // reading the playlist sees the new state.
        refresh();
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        // PLAYER_TYPE is always STREAM's ordinal, the only PlayerType.
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's receivers.
        intent.setPackage(getPackageName());
        return intent;
    }
}
