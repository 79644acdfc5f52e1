package com.brisato.lib.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Decides whether a driver service may be bound. A driver signed like this app passes at once;
 * any other needs an entry "package#key" in the pass list, which only a pass from the
 * validation server adds. The key is the SHA-1 of the driver's signing certificate, so a
 * re-signed package is asked about again.
 */
final class UnitValidator {
    /** the validation server */
    static String validateUrl = "http://www.portal-two.example:8080/Platform/app/CheckServiceUnitAction";

    private Context mContext;
    SharedPreferences preferences;

    UnitValidator(Context context) {
        this.mContext = context;
        this.preferences = context.getSharedPreferences("brisato_unit_validator", Context.MODE_PRIVATE);
    }

    final boolean isValidLocally(ServiceUnit unit) {
        return unit != null && mContext.getPackageManager().checkSignatures(mContext.getPackageName(),
                unit.packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Hex SHA-1 of the package's first signing certificate, or "" when it has none.
     */
    final String getPackageKey(String packageName) {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Asks the validation server about the unit; blocks, so call it off the UI thread. The
     * server answers with a result code, 0 for a pass, which is then kept in the pass list.
     * Returns the code, the HTTP status when it is not 200, or -1 when the server cannot be asked.
     */
    final int validateRemotely(ServiceUnit unit) {
        String key = getPackageKey(unit.packageName);
        String passKey = unit.packageName + "#" + key;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(validateUrl + "?pkg=" + URLEncoder.encode(unit.packageName, "UTF-8")
                    + "&key=" + key + "&app="
                    + URLEncoder.encode(mContext.getPackageName(), "UTF-8")).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return conn.getResponseCode();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            int code = Integer.parseInt(reader.readLine().trim());
            reader.close();
            if (code == 0) {
                synchronized (this) {
                    String passList = preferences.getString("passlist", "");
                    preferences.edit().putString("passlist", passList + passKey + ";").commit();
                }
            }
            return code;
        } catch (Exception e) {
            GlobalLog.e("VALIDATE UNIT FAILED: " + unit + " " + e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
