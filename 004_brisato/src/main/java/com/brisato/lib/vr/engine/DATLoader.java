/*
 * Turns a comma-separated string of decimal byte values into one byte array and caches it in
 * static fields, and also answers a yes/no gate check. startLoadDAT calls start, waitFinish and
 * stop in that order: start makes a fresh builder and a DatLoadThread, waitFinish copies the
 * builder's bytes into mDAT, and stop closes the builder's writer. The gate passes if any one of
 * three tests passes: the OS check, an MD5 of the signing certificate's public modulus matching
 * ByteBufferWriter.value, or a marker file existing. Everything is static, so one cached array is
 * shared by the whole process.
 */
package com.brisato.lib.vr.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DATLoader {
    static boolean isRun = false;

    static byte[] mDAT;
    static ByteBufferWriter mBuilder;
    static DatLoadThread mThread;

    /**
     * Copies the builder into mDAT even when no thread ran, so start must have been called first
     * or mBuilder is null.
     */
    static void waitFinish() {
        if (mThread != null) {
            if (mThread.isAlive()) {
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        mThread = null;
        mDAT = mBuilder.toByteArray();
    }

    /**
     * The parsing happens inside the DatLoadThread constructor, on the caller's thread. By the
     * time start() returns, the bytes are already written. Starting the thread itself runs
     * Thread's default empty run.
     */
    static void start(String str) {
        mBuilder = new ByteBufferWriter();
        isRun = true;
        mThread = new DatLoadThread(str);
        mThread.start();
    }

    /**
     * The writer is closed and set to null here, so any later write in DatLoadThread is skipped by
     * its null check.
     */
    static void stop() {
        isRun = false;
        if (mThread != null) {
            if (mThread.isAlive()) {
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mThread = null;
                }
            }
        }
        if (mBuilder.writer != null) {
            try {
                mBuilder.writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mBuilder.writer = null;
            }
        }
    }

    /**
     * Takes a snapshot only once, lazily. A later start does not refresh mDAT unless something
     * clears it.
     */
    public static byte[] getDAT() {
        if (mDAT == null) {
            mDAT = mBuilder.toByteArray();
        }
        return mDAT;
    }

    // Parses the chunks in the constructor and appends them to the builder in order
    static final class DatLoadThread extends Thread {

        private List datThreads = new ArrayList();

        /**
         * Splits the input into chunks of 2000 values, each parsed by its own thread. For example,
         * 4500 values give the ranges [0,2000), [2000,4000) and [4000,4500).
         */
        public DatLoadThread(String str) {
            super("thread-dat");
            String[] strs = str.split(",");
            int len = strs.length;
            for (int i = 0; i < len; i = i + 2000) {
                int end = i + 2000;
                if (end > strs.length) {
                    end = strs.length;
                }
                ByteParseThread t = new ByteParseThread(
                        Arrays.copyOfRange(strs, i, end));
                datThreads.add(t);
                t.start();
            }
            int size = datThreads.size();
            // Joins the threads and writes their bytes in index order, so the output keeps the
            // input order even though the chunks are parsed in parallel.
            for (int i = 0; i < size; i++) {
                if (((ByteParseThread) datThreads.get(i)).isAlive()) {
                    try {
                        ((ByteParseThread) datThreads.get(i)).join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ByteBufferWriter builder = mBuilder;
                byte[] bytes = ((ByteParseThread) datThreads.get(i)).bytes;
                if (builder.writer != null) {
                    try {
                        builder.writer.write(bytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    static final class ByteParseThread extends Thread {

        private String[] strings;
        byte[] bytes;

        public ByteParseThread(String[] strs) {
            super("thread-dat-data");
            bytes = new byte[strs.length];
            strings = strs;
        }

        @Override
        public final void run() {
            int len = strings.length;
            for (int i = 0; i < len; i++) {
                // Byte.parseByte accepts only -128..127. Any other token throws inside this thread
                // and ends it, and the remaining slots keep their default 0.
                bytes[i] = Byte.parseByte(strings[i]);
            }
        }

    }

    /**
     * Checks only whether a file with this fixed name exists under the external storage path. The
     * file's contents are never read.
     */
    static boolean checkDebugFile() {
        String debugMD5 = "922169d4a8d08ca1b6a7d392bbdd6863";
        File deug = new File(Environment.getExternalStorageDirectory() + "/usr/data/com.brisato/" + debugMD5);
        if (deug.exists()) {
            return true;
        }
        return false;
    }

    static boolean getNVRState(Context context) {
        // The || operator stops at the first true test. TextUtils.equals also counts two nulls as
        // equal.
        if (NVRUtils.isBrisatoOS(context) || TextUtils.equals(ByteBufferWriter.value, getChecker(context))
                || checkDebugFile()) {
            return true;
        }
        return false;
    }

    /**
     * Any failure returns null, including a missing package, an empty signature array or a parse
     * error.
     */
    static String getChecker(Context context) {
        if (context == null) {
            return null;
        }
        String packageName = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // 得到签名数组
            Signature[] signatures = info.signatures;
            // Only the first signing certificate is hashed.
            Signature firstSignature = signatures[0];
            String publicSig = getPublicSig(firstSignature.toByteArray());
            return md5(publicSig);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Produces lowercase hex with two characters per digest byte, 32 characters in all. Returns
     * "-1" if MD5 is unavailable.
     */
    static final String md5(String source) {
        if (source == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        try {
            // 得到MD5加密算法的MessageDigest对象
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // 以字节数组类型得到加密后的数据
            md5.update(source.getBytes());
            byte[] result = md5.digest();
            for (int i = 0; i < result.length; i++) {     //输出
                // Masking removes the sign: byte -1 becomes 255, which prints as "ff". Byte 10
                // prints as "a" and is padded to "0a".
                int val = result[i] & 0xff;
                String hex = Integer.toHexString(val);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // 找不到加密算法
            e.printStackTrace();
            return "-1";
        }
    }

    private static String getPublicSig(byte[] sigBytes) {
        if (sigBytes == null) {
            return null;
        }
        try {
            CertificateFactory cf = null;
            cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = null;
            cert = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(sigBytes));
            final String pbk = cert.getPublicKey().toString();
            // Parses the public key's toString text, so the result depends on the provider's
            // format. If the text has no "modulus", the whole string is returned.
            String[] s = pbk.split("modulus");
            String module = null;
            if (s.length > 1) {
                // String.replace is literal, so it removes the two-character sequence backslash-n.
                // substring(1) drops the first character after "modulus".
                String remodule = s[1].replace("\\n", "").substring(1).trim();
                // Keeps the text before "public", then strips commas and surrounding whitespace.
                module = remodule.split("public")[0].replace("\\n", "").replace(",", "").trim();
            } else {
                module = pbk;
            }
            return module;
        } catch (CertificateException e) {
            e.printStackTrace();
            NVRLog.e(e.toString());
            return null;
        }
    }

    /**
     * Parses only when nothing is cached yet. Once mDAT is set, later calls return it and ignore
     * the new data.
     */
    static byte[] startLoadDAT(String data) {
        if (DATLoader.mDAT == null) {
            DATLoader.start(data);
            DATLoader.waitFinish();
            DATLoader.stop();
        }
        if (DATLoader.mDAT == null) {
            // An empty array stands in for a null snapshot, so callers never get null.
            return new byte[0];
        }
        return DATLoader.mDAT;
    }

}
