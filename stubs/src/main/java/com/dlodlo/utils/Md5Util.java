// Stand-in for the Dlodlo SDK's com.dlodlo.utils.Md5Util: the MD5 of the calling app's signing
// certificate, which DlodloSensor hands to the data provider when asking for permission.
package com.dlodlo.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class Md5Util {

    /**
     * Lower-case hex MD5 of the app's first signature, or null when it cannot be read.
     */
    public static String getMd5String(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
