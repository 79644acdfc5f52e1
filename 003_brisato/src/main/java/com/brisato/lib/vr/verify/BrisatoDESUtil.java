package com.brisato.lib.vr.verify;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) decryption of Base64 text. The key is the caller's text (the package
 * name for the SDK key and the asset data); DES uses its first 8 bytes. Any failure, a missing
 * key included, gives "" and never a default.
 */
public class BrisatoDESUtil {
    private static final String TAG = "BrisatoDESUtil";

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String decryptStr(String data) {
        return decrypt(data, key);
    }

    /**
     * Decrypts data with key (not the one from setKey) and splits the text at the first ','
     * into {company, uid data}. A failure gives a one-element array, which callers treat as an
     * error.
     */
    public String[] decryptStrII(String data, String key) {
        String text = decrypt(data, key);
        int index = text.indexOf(',');
        if (index < 0) {
            return new String[]{text};
        }
        return new String[]{text.substring(0, index), text.substring(index + 1)};
    }

    private static String decrypt(String data, String key) {
        if (data == null || key == null) {
            return "";
        }
        try {
            byte[] encrypted = Base64.decode(data.trim(), Base64.DEFAULT);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed, " + e.getLocalizedMessage());
            return "";
        }
    }
}
