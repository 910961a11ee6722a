package com.bellatro.workout_music;

import android.os.AsyncTask;

/**
 * Audio38751's cache refresh task, which the screen holds only to cancel it.
 */
abstract class PendingTask extends AsyncTask<Object, Object, Object> {
}
