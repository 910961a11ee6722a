/*
 * Binds the audio activity to its playback service. On connect it stores the service, marks it
 * bound, refreshes the seek bar and indicators, starts blinking when playback is paused, and
 * reconciles the two playlists. On disconnect it only clears the bound flag.
 */
package com.bellatro.workout_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio38736 audio;
    AudioServiceConnection(Audio38736 audioActivity) {
        audio = audioActivity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        if (audio.audioService.getState() == PlayerState.Paused) {
            Audio38736.startBlinking(audio);
        }
        
        // An empty or missing service playlist takes the activity's. When both describe the same
        // playlist, the service's object replaces the activity's and the adapter is pointed at it.
        // Otherwise neither side changes.
        if ((audio.playlist != null) && (audio.audioService != null)) {
            Playlist playlist = audio.audioService.getPlaylist();
            if ((playlist == null) || (playlist.size() == 0)) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
            } else if (audio.playlist.isSamePlaylist(playlist)) {
                audio.playlist = playlist;
                audio.audioService.refresh();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) audio.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
        }
        Audio38736.updateIndicators(audio);
    }
    
    

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.serviceBound = false;
    }
}
