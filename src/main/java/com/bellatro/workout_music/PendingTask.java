package com.bellatro.workout_music;

import android.os.AsyncTask;

/**
 * Audio38751's slot for its cache refresh task.
 */
abstract class PendingTask extends AsyncTask<Object, Object, Object> {
}
