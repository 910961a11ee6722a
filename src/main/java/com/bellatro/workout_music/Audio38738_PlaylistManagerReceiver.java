/*
 * Applies playlist manager results to an Audio38738. A loaded playlist replaces the activity's
 * list and takes on the user's current repeat and playlist modes. It then refreshes the list view
 * and indicators, is saved, and is handed to the player when the player has no playlist or the
 * same one. A not-loaded result asks the activity to expand the playlist. The expanded result
 * takes the same path without saving, then hides the progress display, and an expanding error also
 * hides it.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38738_PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio38738 activity;
	
	public Audio38738_PlaylistManagerReceiver(Audio38738 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// startPlaying is decided before activity.playlist is replaced, so isSamePlaylist compares
		// the player's playlist with the one about to be replaced.
		boolean startPlaying = false;
		String action = intent.getAction();
		if("com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			if(activity.audioService != null &&
				(activity.audioService.getPlaylist() == null ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				startPlaying = true;
			}

			// The activity's current modes are written onto the incoming playlist, replacing
			// whatever modes it was parcelled with.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = (Playlist)intent.getParcelableExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
			if(newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Audio38738.apply(activity, activity.playlist);
				Audio38738.callRestoreListPosition(activity, activity.getListView());
				Audio38738.updateIndicators(activity);
				activity.savePlaylist();
				if(startPlaying) {
					// startPlaying is true only when audioService was non-null at the check above.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// If the player is already paused, blinking restarts so the time label matches the
				// paused state after the reload.
				if(activity.audioService != null &&
					activity.audioService.getState() == PlayerState.Paused) {
					Audio38738.startBlinking(activity);
				}
			}
		}
		else if("com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		}
		else if("com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if(activity.audioService != null &&
				(activity.audioService.getPlaylist() == null ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				startPlaying = true;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = (Playlist)intent.getParcelableExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
			if(newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Audio38738.apply(activity, activity.playlist);
				Audio38738.callRestoreListPosition(activity, activity.getListView());
				Audio38738.updateIndicators(activity);
				if(startPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Progress is hidden whether or not the broadcast carried a playlist.
			activity.hideProgress();
		}
		else if(!"com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			&& "com.bellatro.workout_music.Audio38738.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Saved broadcasts get no handling, and only an error broadcast reaches this status
			// read.
			String status = intent.getStringExtra(
				"com.bellatro.workout_music.PlaylistManager.extra.STATUS");
			if(status != null) {
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				// Only ERROR_EXPANDING hides the progress display; other statuses change nothing.
				switch(playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
