/*
 * Binds Audio38751 to the player service and reconciles the two playlists when the connection
 * arrives. onServiceConnected stores the service and the bound flag, then refreshes the seek bar
 * and progress timer from the player state. It then decides which playlist wins before redrawing
 * the shuffle and repeat indicators.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio38751_AudioServiceConnection implements ServiceConnection {
    final Audio38751 audio;

    Audio38751_AudioServiceConnection(Audio38751 audio) {
        this.audio = audio;
    }

    /**
     * Binds the player service, then syncs playlists. An empty service takes ours, and a matching
     * one replaces ours.
     */
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires a ServiceBinder wrapping an AudioService; any other binder throws
        // ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        // A paused state is restored before the playlists are synced.
        if (audio.audioService.getState() == PlayerState.Paused) {
            if (audio.progressTimer != null) audio.progressTimer.start();
        }
        // audioService was just set, so in practice only a null activity playlist skips the sync.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist serviceList = audio.audioService.getPlaylist();
            // A non-empty service playlist that does not match leaves both sides unchanged.
            if (serviceList == null || serviceList.size() == 0) {
                // The service has no playlist yet: hand it ours
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
            } else if (audio.playlist.isSamePlaylist(serviceList)) {
                // Adopting the service's instance puts the activity, the adapter and the service
                // on one playlist object.
                audio.playlist = serviceList;
                audio.audioService.refresh();
                // The adapter is switched too, or it would keep drawing the replaced playlist
                // object.
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(serviceList);
            }
        }
        // Runs on every connect, whatever the playlist outcome.
        audio.refreshShuffleIndicator(audio.getPlaylistMode());
        audio.refreshRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Only the bound flag is cleared; audioService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName name) {
        audio.serviceBound = false;
    }
}
