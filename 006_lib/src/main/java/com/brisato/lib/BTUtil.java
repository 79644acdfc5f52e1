package com.brisato.lib;

import android.content.Context;
import android.os.Build;

import com.brisato.lib.controller.BrisatoCheckUtil;

import java.util.Calendar;

/**
 * System and package facts used by the controller SDK and the push service.
 */
public final class BTUtil {

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 1 for Chinese, 3 for any other language. The flag is not used.
     */
    public static int getCurrentLangType(Context context, boolean b) {
        return BrisatoCheckUtil.getCurrentLangType(context);
    }

    /**
     * Version code of this app, or -1 when it cannot be read.
     */
    public static int getVerCode(Context context) {
        return getAPKVersion(context, context.getPackageName());
    }

    /**
     * Version code of an installed package, or -1 when it is not installed.
     */
    public static int getAPKVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isExistApp(Context context, String packageName) {
        return getAPKVersion(context, packageName) >= 0;
    }

    /**
     * True when the current hour of day lies in [startHour, endHour).
     */
    public static boolean isInTimeRange(int startHour, int endHour) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= startHour && hour < endHour;
    }
}
