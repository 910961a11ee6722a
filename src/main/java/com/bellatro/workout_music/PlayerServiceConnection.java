/*
 * Connects the activity to the audio player service. On connect it stores the service, marks it
 * bound, updates the seek bar, starts the progress ticker if the player is paused, and reconciles
 * playlists. A service with no playlist adopts the activity's. A service already holding the same
 * playlist hands its instance to the activity and the adapter. Disconnecting only clears
 * serviceBound and leaves audioService set.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio38746 activity;

    PlayerServiceConnection(Audio38746 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioService, or these casts
        // throw ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            if (activity.progressTicker != null) activity.progressTicker.start();
        }
        // audioService was already dereferenced above, so in practice only the playlist check can
        // fail here.
        if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                // A different, non-empty playlist in the service is left untouched, and the
                // activity keeps its own.
                if (activity.playlist.isSamePlaylist(audioServicePlaylist)) {
                    // After this assignment the activity, the adapter and the service all refer to
                    // the one Playlist instance.
                    activity.playlist = audioServicePlaylist;
                    activity.audioService.refresh();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
            }
        }
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        activity.serviceBound = false;
    }
}
