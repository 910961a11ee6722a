/*
 * Applies playlist manager broadcasts to Audio38751. A loaded or expanded playlist from the
 * PLAYLIST extra replaces activity.playlist, keeps the activity's repeat and shuffle modes, and is
 * pushed into the list view and indicators. It goes to AudioService only when the service had no
 * playlist or the same one. A not-loaded event falls back to expandPlaylist, and an expanding
 * error stops the refresh progress.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles events emitted by the PlaylistManager Service.
 */
public class Audio38751_PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio38751 activity;

    public Audio38751_PlaylistManagerReceiver(Audio38751 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Computed before activity.playlist is replaced, so it compares the service playlist
            // with the old one. A playlist the service does not share is left alone, and with no
            // service bound the result is false.
            boolean playlistInSync = (activity.audioService != null)
                && (
                    (activity.audioService.getPlaylist() == null)
                    || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                );

            // Store the latest state for a fallback
            RepeatMode currentRepeatMode = activity.getRepeatMode();
            PlaylistMode currentPlaylistMode = activity.getPlaylistMode();

            Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
            // With no PLAYLIST extra this branch changes nothing: no save, no service push, no
            // seek bar or timer update.
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(currentRepeatMode);
                activity.playlist.setPlaylistMode(currentPlaylistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListView(activity.getListView());

                activity.refreshShuffleIndicator(activity.getPlaylistMode());
                activity.refreshRepeatIndicator(activity.getRepeatMode());

                // Save the updated playlist
                activity.savePlaylist();

                // The service then gets the new object, so service and activity again hold the
                // same playlist instance.
                if (playlistInSync) {
                    // If the Playlist belonged to the AudioService,
                    // we need to reset its queue and apply changes
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                // Restart showing the current track
                activity.updateSeekBar();

                // Start the progress timer if the player is paused
                if (activity.audioService != null && activity.audioService.getState() == PlayerState.Paused) {
                    // The timer starts only for a paused player, matching the Paused handling in
                    // Audio38751_AudioServiceReceiver.
                    if (activity.progressTimer != null) {
                        activity.progressTimer.start();
                    }
                }
            }

        } else if ("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // Make sure we update the list by loading from the resources
            activity.expandPlaylist();

        } else if ("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Same test as for the loaded event; the expanded branch differs in not saving and not
            // touching the seek bar or timer.
            boolean playlistInSync = (activity.audioService != null)
                && (
                    (activity.audioService.getPlaylist() == null)
                    || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                );

            // Store the latest state for a fallback
            RepeatMode currentRepeatMode = activity.getRepeatMode();
            PlaylistMode currentPlaylistMode = activity.getPlaylistMode();

            Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(currentRepeatMode);
                activity.playlist.setPlaylistMode(currentPlaylistMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshListView(activity.getListView());

                activity.refreshShuffleIndicator(activity.getPlaylistMode());
                activity.refreshRepeatIndicator(activity.getRepeatMode());

                if (playlistInSync) {
                    // If the Playlist belonged to the AudioService,
                    // we need to reset its queue and apply changes
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when the extra is missing, so every expanded event ends the refresh
            // animation.
            activity.hideRefreshProgress();

        } else if ("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved
        } else if ("com.bellatro.workout_music.Audio38751.PlaylistManager.broadcast.ERROR".equals(action)) {

            String errorText = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.STATUS");
            if (errorText != null) {

                // valueOf throws IllegalArgumentException for a status that is not a
                // PlaylistStatus name; only ERROR_EXPANDING has any effect.
                switch (PlaylistStatus.valueOf(errorText)) {
                case ERROR_EXPANDING:
                    // Stop the refresh icon's progress animation
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
