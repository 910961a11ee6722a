/*
 * Mirrors AudioService broadcasts onto the Audio38751 screen. State changes drive the play/pause
 * buttons, seek bar, time label, progress timer and track title, position broadcasts move the seek
 * bar, and text and error broadcasts set the title. Every broadcast is dropped unless
 * activity.isPlayingPlaylist() is true, so another player source cannot change this screen. After
 * any state change the list adapter is told its data changed, so the rows redraw.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/*
 * Receives messages from the Audio Service
 */

public class Audio38751_AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio38751 activity;
	
	public Audio38751_AudioServiceReceiver(Audio38751 activity) {
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
            if ("com.bellatro.workout_music.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.bellatro.workout_music.extra.STATE");
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name; either one leaves onReceive.
                PlayerState playerState = PlayerState.valueOf(playerStateString);

                switch (playerState) {
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);

                    // Stop the progress timer and show the time
                    if (activity.progressTimer != null && activity.currentTimeView != null) {
                        activity.progressTimer.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // The progress timer is started only here; the Playing, Preparing and Stopped
                // states stop it when currentTimeView is set.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTimer != null) {
                        // Start the progress timer
                        activity.progressTimer.start();
                    }
                    break;
                // A new track is being prepared, so the title is taken from the service and the
                // seek bar and time restart at 0:00.
                case Preparing:
                	if (activity.audioService != null) {
                		activity.setTrackTitle(activity.audioService.getNowPlayingText());
                	}
                    activity.updatePlayPauseButtons(true);
                    // Stop the progress timer and unhide the current time
                    if (activity.progressTimer != null  && activity.currentTimeView != null) {
                        activity.progressTimer.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Reset the seek bar to zero
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    // Reset the current time display
                    activity.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // Only this state looks the seek bar up from the layout when the field is
                    // still null, so a reset is not skipped.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");

                    activity.updatePlayPauseButtons(false);

                    // Stop the progress timer and show the time
                    if (activity.progressTimer != null && activity.currentTimeView != null) {
                        activity.progressTimer.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Clear the status text unless it says that there is no track
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    
                    break;
                default:
                    break;
                }
                // Runs for every state, including those that fall to default, so list rows always
                // reflect the latest state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bellatro.workout_music.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar if it is shown
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION reads as 0. The same value sets the seek bar and,
                    // through TimeFormatter, the time label, so both show one position.
                    int seekPosition = intent.getIntExtra("com.bellatro.workout_music.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);

                    // Show the current time
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bellatro.workout_music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Update the activity status text
                String nowPlayingText = intent.getStringExtra("com.bellatro.workout_music.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. Otherwise, while the service is
                // Stopped and the title shows something other than that string, the incoming text
                // is replaced by an empty title, matching what the Stopped state change does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                	nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    	nowPlayingText = "";
                    }
                }
            	activity.setTrackTitle(nowPlayingText);
            } else if ("com.bellatro.workout_music.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a changed track
            } else if ("com.bellatro.workout_music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bellatro.workout_music.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title as it was.
                if (errorMessage != null) {               	
                	activity.setTrackTitle(errorMessage);
                }
            }
    	}
    }
}
