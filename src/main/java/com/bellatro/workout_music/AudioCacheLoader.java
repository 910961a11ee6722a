/*
 * Background loader for the cache index. It handles one intent at a time on the IntentService
 * worker thread, parses the named file with AudioCacheMap.readFrom, and replies with a broadcast
 * carrying both the file name and the parsed map.
 */
package com.bellatro.workout_music;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache index from FILENAME in the app's files and broadcasts it as LOADED. A missing or
 * unreadable file loads as an empty index, so the service always gets a cache to save later.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra("com.bellatro.workout_music.extra.FILENAME");
    AudioCacheMap cache;
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(name)))) {
      cache = AudioCacheMap.readFrom(in);
    } catch (IOException | IllegalArgumentException e) {
      cache = new AudioCacheMap();
    }
    Intent loaded = new Intent("com.bellatro.workout_music.AudioCacheLoader.broadcast.LOADED");
    loaded.addCategory(Intent.CATEGORY_DEFAULT);
    // setPackage limits delivery of the broadcast to this app's own receivers.
    loaded.setPackage(getPackageName());
    loaded.putExtra("com.bellatro.workout_music.extra.FILENAME", name);
    loaded.putExtra("com.bellatro.workout_music.extra.AUDIO_CACHE", cache);
    sendBroadcast(loaded);
  }
}
