package com.example.txtreader.ui;

import android.app.Activity;
import android.os.Build;

/**
 * Colours the status bar where the platform allows it (Android 5.0 and later).
 */
public class StatusBarCompat {
    public static void compat(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
