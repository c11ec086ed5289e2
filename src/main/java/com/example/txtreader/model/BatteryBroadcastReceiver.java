/*
 * Receives broadcasts and does nothing with them, since onReceive is empty and reads nothing from
 * the intent.
 */
package com.example.txtreader.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 电池状态广播接收者
 */
public class BatteryBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
