package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into cache entries and rebroadcasts it under AudioCache actions.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
  final AudioCacheService service;

  public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice) {
    service = audiocacheservice;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.bellatro.workout_music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
      String fromUri = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
      // Only URIs already present in the cache are updated, so broadcasts for unknown URIs are
      // dropped. The cache is never null here because onDestroy unregisters this receiver first.
      if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
        String toFile = intent.getStringExtra("com.bellatro.workout_music.extra.TO_PATH");
        service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
        service.broadcastDownloading(fromUri, toFile);
      }
    }
    if ("com.bellatro.workout_music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
      String fromUri = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
        String toFile = intent.getStringExtra("com.bellatro.workout_music.extra.TO_PATH");
        // Completed is set before the status and the broadcast, so listeners reacting to
        // DOWNLOADED see a completed entry.
        service.cache.setCompleted(fromUri, true);
        service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
        boolean autoplay = intent.getBooleanExtra("com.bellatro.workout_music.extra.AUTOPLAY", false);
        service.broadcastDownloaded(fromUri, toFile, autoplay);
      }
    } else if ("com.bellatro.workout_music.FileDownloader.broadcast.CANCELLED".equals(action)) {
      String fromUri = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
        // Only the status changes here, and no AudioCache broadcast is sent for a cancel.
        service.cache.setStatus(fromUri, CacheState.CANCELLED);
      }
    } else if ("com.bellatro.workout_music.FileDownloader.broadcast.ERROR".equals(action)) {
      String fromUri = intent.getStringExtra("com.bellatro.workout_music.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
        service.cache.setStatus(fromUri, CacheState.ERROR);
        String errorMessage = intent.getStringExtra("com.bellatro.workout_music.extra.ERROR_MESSAGE");
        // Without an error message, the generic ERROR broadcast is sent with an empty FILE extra.
        if ((errorMessage != null) && (errorMessage.length() > 0)) {
          service.broadcastErrorMessage(fromUri, errorMessage);
        } else {
          service.broadcastError();
        }
      }
    }
  }
}
