/*
 * On an AsyncTask worker, tries every path given and reports true only if all deletions succeeded.
 * The result reaches the DeleteCallback on the main thread.
 */
package com.bellatro.workout_music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports to the callback on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // A non-short-circuit &= keeps deleting the remaining paths after a failure. With no paths
      // at all, the result is true.
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onDeleted(deleted);
  }
}
