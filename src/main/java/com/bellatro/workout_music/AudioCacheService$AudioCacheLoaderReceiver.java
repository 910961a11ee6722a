package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the owning service, acting only on the file it is waiting
 * for.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
  final AudioCacheService service;

  public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice) {
    service = audiocacheservice;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.bellatro.workout_music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
      String pendingLoadFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
      // Results for any file other than the pending one are ignored, so an earlier or foreign load
      // cannot replace the cache.
      if ((pendingLoadFile != null) && (pendingLoadFile.equals(service.pendingLoadFile))) {
        service.currentFile = pendingLoadFile;
        // The loaded map replaces the whole cache, and this file becomes current.
        service.cache = (AudioCacheMap) intent.getParcelableExtra("com.bellatro.workout_music.extra.AUDIO_CACHE");
        if (pendingLoadFile.equals(service.queuedFile)) {
          service.queuedFile = "";
        }
        service.cache.setListener(new LoaderCacheListener(this));
        service.broadcastLoaded(pendingLoadFile);
        service.loading = false;
        service.pendingLoadFile = "";
      }
    } else if ("com.bellatro.workout_music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
      String pendingLoadFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
      if ((pendingLoadFile != null) && (pendingLoadFile.equals(service.pendingLoadFile))) {
        service.broadcastCancelled(pendingLoadFile);
        service.loading = false;
        service.pendingLoadFile = "";
      }
    } else if ("com.bellatro.workout_music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
      String pendingLoadFile = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
      if ((pendingLoadFile != null) && (pendingLoadFile.equals(service.pendingLoadFile))) {
        service.broadcastError();
        service.loading = false;
        service.pendingLoadFile = "";
      }
    }
  }
}
