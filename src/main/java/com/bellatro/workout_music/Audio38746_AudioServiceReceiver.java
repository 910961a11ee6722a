/*
 * Maps playback-service broadcasts onto an Audio38746 screen while the activity's current playlist
 * is the one playing. A state broadcast sets the play/pause buttons, starts or stops the progress
 * ticker, resets the seek bar and time text, and redraws the list. A position broadcast moves the
 * seek bar and the time label. Text and error broadcasts set the track title. Views, the ticker
 * and audioService live on the activity and may be null, so each is checked where it is used.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio38746_AudioServiceReceiver extends BroadcastReceiver {

	final Audio38746 activity;
	
	public Audio38746_AudioServiceReceiver(Audio38746 activity) {
		this.activity = activity;
	}

	/**
	 * Turns the state extra into a PlayerState. A missing or unrecognised name gives null instead
	 * of letting valueOf throw, so a malformed broadcast is dropped.
	 */
	private static PlayerState parseState(String state) {
		if (state == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(state);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingCurrentPlaylist()) {
			if ("com.bellatro.workout_music.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.bellatro.workout_music.extra.STATE");
				PlayerState playerState = parseState(state);
				// An unparseable state returns before the list redraw, so nothing on screen
				// changes.
				if (playerState == null) {
					return;
				}
				switch (playerState) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);
						// The time label is forced visible whenever the ticker is stopped. Neither
						// step runs unless both the ticker and the label exist.
						if (activity.progressTicker != null && activity.timeCurrentView != null) {
							activity.progressTicker.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.progressTicker != null && activity.timeCurrentView != null) {
							activity.progressTicker.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						// Paused is the only state that starts the ticker.
						if (activity.progressTicker != null) {
							activity.progressTicker.start();
						}
						break;
					case Stopped:
						// Stopped looks the seek bar up itself if the activity has not stored it
						// yet, and stores the found view for later broadcasts, so the reset still
						// works.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.progressTicker != null && activity.timeCurrentView != null) {
							activity.progressTicker.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it shows something other than the
						// no-track string.
						String newDescription = "";
						if (activity.statusText != null) {
							if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle(newDescription);
							}
						}
						break;
				}
				// Runs after every parsed state, so the list rows are rebuilt against the new
				// player state.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.bellatro.workout_music.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.bellatro.workout_music.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.bellatro.workout_music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newDescription = intent.getStringExtra("com.bellatro.workout_music.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track string. Otherwise, if the service is
				// stopped and a title other than no-track is shown, the incoming text is replaced
				// by an empty title.
				if (newDescription == null || newDescription.length() == 0) {
					newDescription = activity.getString(R.string.no_track);
				} else if (activity.audioService != null) {
					PlayerState playerState = activity.audioService.getState();
					if (playerState == PlayerState.Stopped && activity.statusText != null) {
						if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
							newDescription = "";
						}
					}
				}
				activity.setTrackTitle(newDescription);
			} else if ("com.bellatro.workout_music.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bellatro.workout_music.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bellatro.workout_music.extra.ERROR_MESSAGE");
				// An error broadcast without a message keeps the current title.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
}
