/*
 * Runs on the IntentService worker thread, one intent at a time. It writes the parcelled cache
 * index through a buffered data stream into a private app file named by the FILENAME extra. It
 * then broadcasts the outcome to this package only, with the file name attached so a receiver can
 * match the result to its request.
 */
package com.bellatro.workout_music;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index in AUDIO_CACHE to FILENAME in the app's files and broadcasts SAVED, or
 * ERROR when it cannot be written.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
    AudioCacheMap cache = intent.getParcelableExtra("com.bellatro.workout_music.extra.AUDIO_CACHE");
    String result = "SAVED";
    // Try-with-resources closes, and so flushes, the buffered stream before the broadcast goes
    // out. An IOException from opening, writing or closing turns the result into ERROR.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(name, MODE_PRIVATE)))) {
      cache.writeTo(out);
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent saved = new Intent("com.bellatro.workout_music.AudioCacheSaver.broadcast." + result);
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.setPackage(getPackageName());
    saved.putExtra("com.bellatro.workout_music.extra.FILENAME", name);
    sendBroadcast(saved);
  }
}
