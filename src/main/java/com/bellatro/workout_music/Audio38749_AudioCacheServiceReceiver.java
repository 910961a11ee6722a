/*
 * Receiver that holds an Audio38749 in a package-visible field; onReceive copies it into a local
 * and acts on no broadcast.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38749_AudioCacheServiceReceiver extends BroadcastReceiver {
Audio38749 activity;

@Override
public void onReceive(Context context, Intent intent) {
	Audio38749 activity = this.activity;
}
}
