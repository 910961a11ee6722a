/*
 * Receiver that holds an Audio38738 in a package-visible field; its onReceive takes no action on
 * any broadcast.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38738_AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio38738 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
