package com.example.txtreader.model;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 文件变换监听服务, started by BootBroadcastReceiver.
 */
public class BookChangeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
