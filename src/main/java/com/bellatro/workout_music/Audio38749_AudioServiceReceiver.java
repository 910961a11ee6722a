/*
 * Updates an Audio38749 screen from playback-service broadcasts, but only while the activity
 * reports playback as active. A state change sets the play/pause buttons, runs or stops the
 * spinner, resets the seek bar and time text, and redraws the list. A position broadcast moves the
 * seek bar and the label. Text and error broadcasts set the track title.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio38749_AudioServiceReceiver extends BroadcastReceiver {
public Audio38749_AudioServiceReceiver(Audio38749 activity)
{
	super();
	this.activity = activity;
}
@Override
public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	// The early return drops every kind of broadcast, state and position alike, while playback is
	// not active.
	if (!activity.isPlaybackActive()) return;
	if ("com.bellatro.workout_music.broadcast.STATE_CHANGED".equals(action)) {
		String playerState =
				intent.getStringExtra("com.bellatro.workout_music.extra.STATE");
		// The state extra must name a PlayerState constant exactly, since valueOf throws on a null
		// or unknown name.
		switch (PlayerState.valueOf(playerState)) {
		case Paused:
			activity.updatePlayPauseButtons(false);
			// Paused is the only state that starts the spinner. The other states stop it and force
			// the time label visible.
			if (activity.spinner != null) {
				activity.spinner.start();
			}
			break;
		case Preparing:
			if (activity.audioService != null) {
				activity.setTrackTitle(activity.audioService.getNowPlayingText());
			}
			activity.updatePlayPauseButtons(true);

			// Both the spinner and the time view must exist before either one is touched.
			if (activity.spinner != null && activity.currentTimeView != null) {
				activity.spinner.stop();
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			if (activity.seekBar != null) {
				activity.seekBar.setProgress(0);
			}
			activity.setCurrentTime("0:00");
			break;
		case Playing:
			activity.updateSeekBar();
			activity.updatePlayPauseButtons(true);

			if (activity.spinner != null && activity.currentTimeView != null) {
				activity.spinner.stop();
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}

			break;
		case Stopped:
			// The seek bar is looked up on demand and stored in the activity, so a stop resets it
			// even if it has not been found before.
			if (activity.seekBar == null) {
				activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
			}
			if (activity.seekBar != null) {
				activity.seekBar.setProgress(0);
			}
			activity.setCurrentTime("0:00");
			activity.updatePlayPauseButtons(false);
			
			if (activity.spinner != null && activity.currentTimeView != null) {
				activity.spinner.stop();
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			
			// A shown no-track string is kept; any other title is cleared.
			if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
				activity.setTrackTitle("");
			}
			break;
		default:
			break;
		}
		// Runs after every state, including the default branch, so the rows are rebuilt against
		// the new state.
		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	else if ("com.bellatro.workout_music.broadcast.POSITION_CHANGED".equals(action)) {
		if (activity.seekBar != null)
		{
			// A missing position extra becomes 0.
			int position = intent.getIntExtra("com.bellatro.workout_music.extra.SEEK_POSITION", 0);
			activity.seekBar.setProgress(position);
			activity.setCurrentTime(TimeFormatter.format(position));
		}
	}
	else if ("com.bellatro.workout_music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		String nowPlaying = intent.getStringExtra("com.bellatro.workout_music.extra.NOW_PLAYING_TEXT");
		// Missing text shows the no-track string. While the service is stopped and a real title is
		// shown, incoming text clears the title instead.
		if (nowPlaying == null || nowPlaying.length() == 0) {
			nowPlaying = activity.getString(R.string.no_track);
		}
		else if (activity.audioService != null &&
					activity.audioService.getState() == PlayerState.Stopped &&
					activity.statusText != null &&
					!activity.statusText.equals(activity.getString(R.string.no_track))) {
			nowPlaying = "";
		}
		activity.setTrackTitle(nowPlaying);
	}
	else if ("com.bellatro.workout_music.broadcast.TRACK_CHANGED".equals(action)) {
	}
	else if ("com.bellatro.workout_music.broadcast.ERROR".equals(action)) {
		String error = intent.getStringExtra("com.bellatro.workout_music.extra.ERROR_MESSAGE");
		// With no message, the title is left as it is.
		if (error != null) {
			activity.setTrackTitle(error);
		}
	}
}

/**
 * The activity whose views and services every branch reads and writes; it is set once in the
 * constructor.
 */
final Audio38749 activity;
}
