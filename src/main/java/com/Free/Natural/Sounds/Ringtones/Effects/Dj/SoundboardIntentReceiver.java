/*
 * Broadcast receiver with an empty no-argument constructor; its onReceive does nothing with any
 * intent delivered to it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	public SoundboardIntentReceiver()
	{
    	
	}	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
