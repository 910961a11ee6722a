/*
 * Receiver for audio cache service broadcasts; it holds an Audio38751 reference that onReceive
 * never reads, and every intent is ignored.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38751_AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio38751 activity;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
