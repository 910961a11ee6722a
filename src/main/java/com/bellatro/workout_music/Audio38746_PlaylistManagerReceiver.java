/*
 * Handles playlist manager broadcasts for an Audio38746. Loaded and expanded playlists replace the
 * activity's playlist and take on its current repeat and playlist modes. They are synced through
 * the activity, redraw the list and indicators, and go to the player when it has no playlist or
 * the same one. Only a loaded playlist is saved and may restart the ticker. An expanded result and
 * an expanding error hide the refresh progress, and a not-loaded result asks the activity to
 * expand.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38746_PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio38746 activity;
	
	public Audio38746_PlaylistManagerReceiver(Audio38746 activity) {
		this.activity = activity;
	}

	/**
	 * Maps a status name to PlaylistStatus, giving null for an unknown name. The caller checks for
	 * a null name first, because valueOf would throw NullPointerException, which is not caught
	 * here.
	 */
	private static PlaylistStatus parseStatus(String status) {
		try {
			return PlaylistStatus.valueOf(status);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is decided before activity.playlist is replaced, so isSamePlaylist compares the
			// player's playlist with the one being replaced. A true result also proves that
			// audioService was non-null.
			boolean replacePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null
				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// The activity's current modes are copied onto the incoming playlist, overriding
			// whatever modes it was parcelled with.
			RepeatMode newRepeatMode = activity.getRepeatMode();
			PlaylistMode newPlaylistMode = activity.getPlaylistMode();
			
			Playlist playlist = intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newPlaylistMode);

				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// Only the loaded path saves; the expanded path below does not.
				activity.savePlaylist();

				if (replacePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateSeekBar();
				// A player that is already paused restarts the ticker, so the time label reflects
				// the paused state after the reload.
				if (activity.audioService != null && activity.audioService.getState() == PlayerState.Paused) {
					if (activity.progressTicker != null) {
						activity.progressTicker.start();
					}
				}
			}
		} else if ("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean replacePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null
				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			RepeatMode newRepeatMode = activity.getRepeatMode();
			PlaylistMode newPlaylistMode = activity.getPlaylistMode();

			Playlist playlist = intent.getParcelableExtra("com.bellatro.workout_music.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(newRepeatMode);
				activity.playlist.setPlaylistMode(newPlaylistMode);

				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (replacePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs whether or not a playlist arrived, so the refresh progress never stays up after
			// an expand result.
			activity.hideRefreshProgress();
		} else if ("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.bellatro.workout_music.Audio38746.PlaylistManager.broadcast.ERROR".equals(action)) {
			String strStatus = intent.getStringExtra("com.bellatro.workout_music.PlaylistManager.extra.STATUS");
			if (strStatus != null) {
				PlaylistStatus status = parseStatus(strStatus);
				if (status != null) {
					// Only ERROR_EXPANDING hides the progress; other statuses fall out of the
					// switch with no effect.
					switch(status) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
					}
				}
			}
		}
	}
	
}
