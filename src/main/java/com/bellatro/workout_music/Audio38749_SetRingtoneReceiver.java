/*
 * Receives ringtone-setting broadcasts for Audio38749; onReceive reads the action but changes no
 * activity state and shows nothing for either the set or the error action.
 */
package com.bellatro.workout_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38749_SetRingtoneReceiver extends BroadcastReceiver {
public Audio38749_SetRingtoneReceiver(Audio38749 activity)
{
	super();
	this.activity = activity;
}
@Override
public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if (!"com.bellatro.workout_music.SetRingtoneService.RINGTONE_SET".equals(action)) {
		"com.bellatro.workout_music.SetRingtoneService.ERROR".equals(action);
	}
}

final Audio38749 activity;
}
