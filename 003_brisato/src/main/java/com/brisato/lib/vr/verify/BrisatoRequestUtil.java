package com.brisato.lib.vr.verify;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP GET helpers for the verify code, and the network check.
 */
public class BrisatoRequestUtil {
    private static final int TIMEOUT_MS = 10000;

    /**
     * Opens a GET connection to url, with params (may be null) appended as an encoded query and
     * headers (may be null) set on the request. The caller reads the response code and body.
     */
    public static URLConnection sendGetRequest(String url, Map<String, String> params, Map<String, String> headers)
            throws IOException {
        StringBuilder path = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            path.append(url.contains("?") ? '&' : '?');
            for (Map.Entry<String, String> entry : params.entrySet()) {
                path.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8")).append('&');
            }
            path.setLength(path.length() - 1);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(path.toString()).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        conn.connect();
        return conn;
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String read2String(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
