/*
 * A runnable for a failed track-info lookup. It removes dialog 3 and shows a long toast, leaving
 * trackInfoTask and gettingTrackItem unchanged.
 */
package com.bellatro.workout_music;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio38746 activity;

    TrackInfoErrorTask(Audio38746 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
