/*
 * Applies playlist manager broadcasts to the Audio38749 activity it was built with. A loaded or
 * expanded playlist from the PLAYLIST extra replaces activity.playlist and keeps the activity's
 * repeat and shuffle modes. It is then rebound to the list and indicators, and is passed to the
 * bound AudioService only when that service held no playlist or the same one. A not-loaded event
 * falls back to expandPlaylist, and an expanding error hides the progress indicator.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38749_PlaylistManagerReceiver extends BroadcastReceiver {
public Audio38749_PlaylistManagerReceiver(Audio38749 activity)
{
	super();
	this.activity = activity;
}
@Override
public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if ("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// autoStart is decided before activity.playlist is replaced, so it compares the service's
		// playlist with the old one; with no service bound it stays false.
		boolean autoStart = false;
		AudioService audioService = activity.audioService;
		if (audioService != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist == null || playerPlaylist.isSamePlaylist(activity.playlist)) {
				autoStart = true;
			}
		}
		// The modes are read before the swap so the incoming playlist takes the settings that were
		// in effect.
		final RepeatMode repeatMode = activity.getRepeatMode();
		final PlaylistMode playlistMode = activity.getPlaylistMode();
		Playlist intentPlaylist = (Playlist)
			intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
		// With no PLAYLIST extra nothing happens here: no save, no service update, no seek bar or
		// spinner change.
		if (intentPlaylist != null) {
			activity.playlist = intentPlaylist;
			activity.playlist.setRepeatMode(repeatMode);
			activity.playlist.setPlaylistMode(playlistMode);
			activity.syncServicePlaylist(activity.playlist);
			activity.bindPlaylistAdapter(activity.getListView());
			activity.updateShuffleIndicator(activity.getPlaylistMode());
			activity.updateRepeatIndicator(activity.getRepeatMode());
			// Only the loaded event saves; the expanded event below does not.
			activity.savePlaylist();
		    if (autoStart) {
		    	audioService.setPlaylist(activity.playlist);
				audioService.refresh();
		    }
	    	activity.updateSeekBar();
	    	if (activity.audioService != null && activity.audioService.getState() == PlayerState.Paused) {
		    	if (activity.spinner != null) {
		    		activity.spinner.start();
		    	}
	    	}
		}
	}
	else if ("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		activity.expandPlaylist();
	}
	else if ("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		boolean autoStart = false;
		AudioService audioService = activity.audioService;
		if (audioService != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist == null || playerPlaylist.isSamePlaylist(activity.playlist)) {
				autoStart = true;
			}
		}
		final RepeatMode repeatMode = activity.getRepeatMode();
		final PlaylistMode playlistMode = activity.getPlaylistMode();
		Playlist intentPlaylist = (Playlist)
			intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
		if (intentPlaylist != null) {
			activity.playlist = intentPlaylist;
			activity.playlist.setRepeatMode(repeatMode);
			activity.playlist.setPlaylistMode(playlistMode);
			activity.syncServicePlaylist(activity.playlist);
			activity.bindPlaylistAdapter(activity.getListView());
			activity.updateShuffleIndicator(activity.getPlaylistMode());
			activity.updateRepeatIndicator(activity.getRepeatMode());
		    if (autoStart) {
		    	audioService.setPlaylist(activity.playlist);
				audioService.refresh();
		    }
		}
		// Runs even when the extra is missing, so every expanded event clears the progress
		// indicator.
		activity.hideProgress();
	}
	else if ("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	}
	else if ("com.bellatro.workout_music.Audio38749.PlaylistManager.broadcast.ERROR".equals(action)) {
		String status =
			intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.STATUS");
		if (status != null) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant.
			PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
			switch (playlistStatus) {
			case ERROR_EXPANDING:
				activity.hideProgress();
				break;
			default:
				break;
			}
		}
	}
}

final Audio38749 activity;
}
