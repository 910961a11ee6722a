package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that holds an Audio38746 in a package-visible field; onReceive copies it into a local
 * and acts on no broadcast.
 */
public class Audio38746_AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio38746 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio38746 activity = this.activity;
	}
	
}
