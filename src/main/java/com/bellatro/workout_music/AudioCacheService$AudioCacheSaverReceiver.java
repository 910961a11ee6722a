package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results. Every outcome also starts the load that requestLoad queued
 * behind the save.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
  final AudioCacheService service;

  public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audiocacheservice) {
    service = audiocacheservice;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.bellatro.workout_music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
      String pendingSaveFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
      // Only the save the service is waiting for is acted on.
      if ((pendingSaveFile != null) && (pendingSaveFile.equals(service.pendingSaveFile))) {
        service.broadcastSaved(pendingSaveFile);
        service.saving = false;
        service.pendingSaveFile = "";
        // Saved, cancelled and error all release the queued load, so a failed save of the old file
        // does not block switching. startLoad already clears queuedFile when it starts, and the
        // clear after it covers a load it refused.
        if ((service.queuedFile != null) && (service.queuedFile.length() > 0)) {
          service.startLoad(service.queuedFile);
          service.queuedFile = "";
        }
      }
    } else if ("com.bellatro.workout_music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
      String pendingSaveFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
      if ((pendingSaveFile != null) && (pendingSaveFile.equals(service.pendingSaveFile))) {
        service.broadcastCancelled(pendingSaveFile);
        service.saving = false;
        service.pendingSaveFile = "";
        if ((service.queuedFile != null) && (service.queuedFile.length() > 0)) {
          service.startLoad(service.queuedFile);
          service.queuedFile = "";
        }
      }
    } else if ("com.bellatro.workout_music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
      String pendingSaveFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
      if ((pendingSaveFile != null) && (pendingSaveFile.equals(service.pendingSaveFile))) {
        service.broadcastError();
        service.saving = false;
        service.pendingSaveFile = "";
        if ((service.queuedFile != null) && (service.queuedFile.length() > 0)) {
          service.startLoad(service.queuedFile);
          service.queuedFile = "";
        }
      }
    }
  }
}
