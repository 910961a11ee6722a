/*
 * Links the radio screen to the audio player service. On connect it stores the service, marks it
 * bound, updates the seek bar and starts the spinner if the player is paused. It then syncs
 * playlists and refreshes the shuffle and repeat indicators. Disconnecting only clears
 * serviceBound.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection implements ServiceConnection {
    final Audio38749 activity;

    RadioServiceConnection(Audio38749 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            if (activity.spinner != null) activity.spinner.start();
        }
        if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            // Example: a service with a null or empty playlist receives the activity's playlist.
            // One with the same playlist lends its instance to the activity and the adapter. One
            // with a different, non-empty playlist is left as it is.
            if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
            } else if (activity.playlist.isSamePlaylist(audioServicePlaylist)) {
                activity.playlist = audioServicePlaylist;
                activity.audioService.refresh();
                // The list adapter must be a PlaylistAdapter, or this cast throws.
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(audioServicePlaylist);
                }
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
