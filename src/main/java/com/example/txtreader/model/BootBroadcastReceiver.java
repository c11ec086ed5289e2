/*
 * On any broadcast it receives, it starts BookChangeService, stores the current time under
 * bookchange_service_start_time in the MAIN_TOP_PREF preferences, and logs the start; the intent
 * action is not checked.
 */
package com.example.txtreader.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.txtreader.util.ConstantUtil;
import com.example.txtreader.util.LogUtil;

/**
 * 监听开机启动接收者
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 启动文件变换监听服务
		Intent bookIntent = new Intent(context, BookChangeService.class);
		context.startService(bookIntent);

		// 记录开启监听服务的时间
		SharedPreferences settings = context.getSharedPreferences(ConstantUtil.MAIN_TOP_PREF,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("bookchange_service_start_time", System.currentTimeMillis());
		// commit writes the value synchronously before returning.
		editor.commit();

		LogUtil.v("BootBroadcastReceiver", "开机自启动文件监听服务");
	}

}
