package com.brisato.lib.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;

import com.brisato.lib.vr.BrisatoVR;

import java.util.Locale;

/**
 * Facts about the device and the app for requests and display.
 */
public final class BrisatoCheckUtil {

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAndroidVersionName() {
        return Build.VERSION.RELEASE;
    }

    /**
     * "" when the package cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The app's label, or its package name when it has none.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info == null ? null : context.getPackageManager().getApplicationLabel(info);
        return label == null ? context.getPackageName() : label.toString();
    }

    /**
     * The current locale, e.g. "zh_CN" or "en_US".
     */
    public static String getCurrentLang(Context context) {
        return currentLocale(context).toString();
    }

    /**
     * 1 for Chinese, 3 for any other language.
     */
    public static int getCurrentLangType(Context context) {
        return currentLocale(context).getLanguage().startsWith("zh") ? 1 : 3;
    }

    private static Locale currentLocale(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Brisato OS (all-in-one headset): the ROM registers its VR system service.
     */
    public static boolean isBrisatoOS() {
        try {
            Object binder = Class.forName("android.os.ServiceManager")
                    .getMethod("checkService", String.class).invoke(null, BrisatoVR.VR_SERVICE_NAME);
            return binder instanceof IBinder;
        } catch (Exception e) {
            return false;
        }
    }
}
