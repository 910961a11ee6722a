/*
 * Mirrors playback broadcasts from the audio service on the Audio38736 screen. State changes drive
 * the play/pause buttons, blinking, seek bar and title, position updates move the seek bar, and
 * text or error broadcasts set the title. Every branch works on the activity given to the
 * constructor and null-checks seekBar and audioService before use.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio38736_AudioServiceReceiver extends BroadcastReceiver {
	final Audio38736 activity;
	
	public Audio38736_AudioServiceReceiver(Audio38736 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Only react to updates while this activity's playlist is playing.
		if(activity.isPlayingThisPlaylist()) {
			if("com.bellatro.workout_music.broadcast.STATE_CHANGED"
				.equals(action)) {
				String stateName = intent.getStringExtra(
					"com.bellatro.workout_music.extra.STATE");
				// The STATE extra must hold the exact name of a PlayerState constant; valueOf
				// throws on an unknown name or a missing extra.
				PlayerState state = PlayerState.valueOf(stateName);
				
				switch(state) {
				// A new track is starting, so the title is refreshed from the service and the bar
				// and time restart at 0 before any position broadcast arrives.
				case Preparing:
					if(activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					Audio38736.callUpdatePlayPauseButtons(activity, true);
					Audio38736.stopBlinking(activity);
					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					Audio38736.setCurrentTimeText(activity, "0:00");
					break;
				case Stopped:
					Audio38736.resetSeekBar(activity);
					Audio38736.callUpdatePlayPauseButtons(activity, false);
					Audio38736.stopBlinking(activity);
					// The title is blanked only if it does not already show the no_track text, so
					// that placeholder stays visible after a stop.
					if(activity.statusText != null &&
						!activity.statusText.equals(
							activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.updateSeekBar();
					Audio38736.callUpdatePlayPauseButtons(activity, true);
					Audio38736.stopBlinking(activity);
					break;
				case Paused: {
					Audio38736.callUpdatePlayPauseButtons(activity, false);
					Audio38736.startBlinking(activity);
					break;
				}
				default:
					break;
				}
				
				// Runs after every state, default included, so list rows redraw for the new
				// playback state.
				BaseAdapter adapter =
					(BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.bellatro.workout_music.broadcast.POSITION_CHANGED".equals(action)) {
				if(activity.seekBar != null) {
					// A missing position extra counts as 0; the same value sets the bar and,
					// through formatTime, the time text.
					int seekPosition = intent.getIntExtra(
						"com.bellatro.workout_music.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					Audio38736.setCurrentTimeText(activity, Audio38736.formatTime(seekPosition));
				}
			}
			else if(
				"com.bellatro.workout_music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText =
					intent.getStringExtra(
						"com.bellatro.workout_music.extra.NOW_PLAYING_TEXT");
				// Null or empty text falls back to the no_track placeholder.
				if(statusText == null || statusText.length() == 0) {
					statusText = activity.getString(R.string.no_track);
				}
				// While stopped, a shown title is cleared instead of replaced.
				else if(activity.audioService != null &&
					activity.audioService.getState() == PlayerState.Stopped &&
					activity.statusText != null &&
					!activity.statusText.equals(activity.getString(R.string.no_track))) {
					statusText = "";
				}
				activity.setTrackTitle(statusText);
			}
			else if("com.bellatro.workout_music.broadcast.ERROR".equals(action)) {
				String error =
					intent.getStringExtra(
						"com.bellatro.workout_music.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title unchanged.
				if(error != null) {
					activity.setTrackTitle(error);
				}
			}
		}
	}
}
