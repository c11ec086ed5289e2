/*
 * Reads the system-wide brightness setting, but writes brightness only to one activity's window,
 * which leaves the system setting untouched.
 */
package com.example.txtreader.util;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

public class ScreenBrightnessUtil {
    /** The system brightness, 0 to 255. */
    public static int getScreenBrightness(Activity activity) {
        // 125 is returned when the setting has no value.
        return Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 125);
    }

    /** Sets this window's brightness, 0 to 255. */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Scales to the window's 0–1 float range: 255 gives 1.0 and 51 gives 0.2.
        lp.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
