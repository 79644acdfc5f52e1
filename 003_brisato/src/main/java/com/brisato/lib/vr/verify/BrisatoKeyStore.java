/*
 * Reads the calling app's first signing certificate through PackageManager and records its subject
 * fields, serial number, expiry, and MD5 digests of both the encoded signature and the public-key
 * modulus text. It then decides whether the app is signed by the expected key. The constructor
 * does all the work in a fixed order: parse the certificate, compare the modulus digest with
 * expectedKeySig, and, only if that fails, compare the certificate serial with one fetched by
 * reflection. When either check passes, the subject fields are overwritten with values from
 * BrisatoVR.parseBrisatoData and countryCode with proCountryCode. If isProKeyStore then holds, an
 * asset is decrypted with a key set from the package name. Getters and the two decrypt helpers
 * only read state the constructor left behind.
 */
package com.brisato.lib.vr.verify;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

public class BrisatoKeyStore {

    private final byte[] dataFileName = {110, 105, 98, 105, 114, 117, 46, 100, 97, 116};

    private final byte[] publicKeyword = new byte[]{
            (byte) 0x70, (byte) 0x75, (byte) 0x62, (byte) 0x6c, (byte) 0x69, (byte) 0x63};
    private final byte[] proCountryCode = new byte[]{
            (byte) 0x4e, (byte) 0x69, (byte) 0x62, (byte) 0x69, (byte) 0x72, (byte) 0x75, (byte) 0x4d, (byte) 0x52};
    private final byte[] settingsPackageName = new byte[]{(byte) 0x63, (byte) 0x6f, (byte) 0x6d, (byte) 0x2e, (byte) 0x61, (byte) 0x6e, (byte) 0x64,
            (byte) 0x72, (byte) 0x6f, (byte) 0x69, (byte) 0x64, (byte) 0x2e, (byte) 0x73, (byte) 0x65, (byte) 0x74, (byte) 0x74, (byte) 0x69,
            (byte) 0x6e, (byte) 0x67, (byte) 0x73};
    private final byte[] systemUiPackageName = new byte[]{(byte) 0x63, (byte) 0x6f, (byte) 0x6d, (byte) 0x2e, (byte) 0x61, (byte) 0x6e, (byte) 0x64,
            (byte) 0x72, (byte) 0x6f, (byte) 0x69, (byte) 0x64, (byte) 0x2e, (byte) 0x73, (byte) 0x79, (byte) 0x73, (byte) 0x74, (byte) 0x65,
            (byte) 0x6d, (byte) 0x75, (byte) 0x69};
    private final byte[] brisatoSnClassName = new byte[]{(byte) 0x63, (byte) 0x6f,
            (byte) 0x6d, (byte) 0x2e, (byte) 0x6e, (byte) 0x69, (byte) 0x62, (byte) 0x69, (byte) 0x72, (byte) 0x75, (byte) 0x2e, (byte) 0x6c,
            (byte) 0x69, (byte) 0x62, (byte) 0x2e, (byte) 0x76, (byte) 0x72, (byte) 0x2e, (byte) 0x4e, (byte) 0x69, (byte) 0x62, (byte) 0x69,
            (byte) 0x72, (byte) 0x75, (byte) 0x56, (byte) 0x52};

    private final byte[] snMethodName = new byte[]{(byte) 0x67, (byte) 0x65, (byte) 0x74, (byte) 0x41, (byte) 0x70,
            (byte) 0x70, (byte) 0x53, (byte) 0x69, (byte) 0x67, (byte) 0x6e, (byte) 0x61, (byte) 0x74, (byte) 0x75, (byte) 0x72, (byte) 0x65,
            (byte) 0x53, (byte) 0x65, (byte) 0x72, (byte) 0x69, (byte) 0x61, (byte) 0x6c, (byte) 0x4e, (byte) 0x75, (byte) 0x6d, (byte) 0x62,
            (byte) 0x65, (byte) 0x72};
    public static final String TAG = "ccc";

    private final byte[] expectedKeySig = {(byte) 0x61, (byte) 0x36, (byte) 0x38, (byte) 0x39, (byte) 0x38,
            (byte) 0x33, (byte) 0x64, (byte) 0x38, (byte) 0x36, (byte) 0x63, (byte) 0x31, (byte) 0x37, (byte) 0x39, (byte) 0x31, (byte) 0x64,
            (byte) 0x62, (byte) 0x30, (byte) 0x35, (byte) 0x64, (byte) 0x64, (byte) 0x32, (byte) 0x66, (byte) 0x66, (byte) 0x64, (byte) 0x66,
            (byte) 0x31, (byte) 0x62, (byte) 0x35, (byte) 0x61, (byte) 0x37, (byte) 0x35, (byte) 0x33};

    private final byte[] parseDataString = new byte[]{
            (byte) 0x55, (byte) 0x36, (byte) 0x59, (byte) 0x76, (byte) 0x50, (byte) 0x65, (byte) 0x64, (byte) 0x50, (byte) 0x6f, (byte) 0x6a,
            (byte) 0x33, (byte) 0x6e, (byte) 0x46, (byte) 0x33, (byte) 0x6f, (byte) 0x49, (byte) 0x5a, (byte) 0x72, (byte) 0x4e, (byte) 0x59,
            (byte) 0x36, (byte) 0x6b, (byte) 0x59, (byte) 0x78, (byte) 0x54, (byte) 0x52, (byte) 0x68, (byte) 0x55, (byte) 0x38, (byte) 0x47,
            (byte) 0x54, (byte) 0x43, (byte) 0x42, (byte) 0x6a, (byte) 0x4f, (byte) 0x48, (byte) 0x49, (byte) 0x64, (byte) 0x51, (byte) 0x6d,
            (byte) 0x38, (byte) 0x6e, (byte) 0x62, (byte) 0x70, (byte) 0x4a, (byte) 0x58, (byte) 0x72, (byte) 0x4f, (byte) 0x4d, (byte) 0x63,
            (byte) 0x76, (byte) 0x77, (byte) 0x7a, (byte) 0x76, (byte) 0x63, (byte) 0x54, (byte) 0x52, (byte) 0x43, (byte) 0x53, (byte) 0x75,
            (byte) 0x69, (byte) 0x61, (byte) 0x56, (byte) 0x7a, (byte) 0x42, (byte) 0x2a, (byte) 0x6b, (byte) 0x54, (byte) 0x6c, (byte) 0x77,
            (byte) 0x52, (byte) 0x31, (byte) 0x67, (byte) 0x6e, (byte) 0x57, (byte) 0x39, (byte) 0x52, (byte) 0x52, (byte) 0x4f, (byte) 0x6e,
            (byte) 0x67, (byte) 0x53, (byte) 0x6e, (byte) 0x66, (byte) 0x75, (byte) 0x76, (byte) 0x79, (byte) 0x76, (byte) 0x2a, (byte) 0x4f,
            (byte) 0x52, (byte) 0x4f, (byte) 0x7a, (byte) 0x6a, (byte) 0x51, (byte) 0x55
    };

    /**
     * Holds the certificate's notAfter date. It stays null if parsing failed or the context was
     * null, and getInValidTime then reports 0.
     */
    private Date invalidDate;

    /**
     * The empty-string defaults let the getters return "" rather than null when the context is
     * null or certificate parsing throws. pkgName has no default and stays null in the
     * null-context case.
     */
    private String firstLastName = "";
    private String organizationalUnit = "";
    private String organization = "";
    private String city = "";
    private String province = "";
    private String countryCode = "";
    private String modulesInfo = "";
    private String signMD5 = "", publicKeySig = "";
    private String serialNumber = "";
    private String pkgName;
    private String brisatoData = "";

    /**
     * Assigned only after the null-context check, so it stays null when the constructor returns
     * early.
     */
    private BrisatoDESUtil brisatoDESUtil;

    public BrisatoKeyStore(Context context) {
        // Returning here leaves every field at its default, so isProKeyStore is false and
        // decryptedData cannot be used.
        if (context == null) {
            Log.e(TAG,"BrisatoKeyStore why context is null !!!");
            return;
        }
        pkgName = context.getPackageName();
        brisatoDESUtil = new BrisatoDESUtil();

        InputStream inputStream = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is used. An empty array throws here and is caught below,
            // leaving all certificate fields at their defaults.
            Signature signature = signatures[0];
            // This digest covers the whole encoded certificate, not just the key. md5 yields 32
            // lowercase hex characters.
            signMD5 = md5(signature.toByteArray());

            inputStream = new ByteArrayInputStream(
                    signature.toByteArray());
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            String subjectDN = cert.getSubjectDN().getName();

            // A subject such as "CN=Ann, O=Acme" fills firstLastName and organization; any keys
            // not present keep their empty defaults.
            parseNameInfo(subjectDN);

            serialNumber = cert.getSerialNumber().toString();

            // Works on the text form of the public key, not its raw bytes. The code expects the
            // word "modulus" followed by the value and then the word held in publicKeyword.
            String pubKey = cert.getPublicKey().toString();
            String[] splitModulus = pubKey.split("modulus");
            // Without the word "modulus", modulesInfo and publicKeySig stay empty, so s1 below is
            // false and only the serial-number path can succeed.
            if (splitModulus.length > 1) {
                String modulus = splitModulus[1];
                modulus = modulus.replace("\\n", "");
                // Drops the single character right after the word before trimming.
                modulus = modulus.substring(1).trim();
                String[] splitPublic = modulus.split(new String(publicKeyword));
                modulesInfo = splitPublic[0].replace("\\n", "").replace(",", "").trim();
                // The digest is taken over the cleaned modulus text, so any change to that cleanup
                // changes publicKeySig and the comparison with expectedKeySig.
                publicKeySig = md5(modulesInfo.getBytes());
            }
            invalidDate = cert.getNotAfter();

        } catch (Exception e) {
            Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>" + e.getLocalizedMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // expectedKeySig is compared as text against the lowercase hex digest, so both must use
        // the same case and length.
        boolean s1 = new String(expectedKeySig).equals(publicKeySig);
        boolean s2 = false;
        if (!s1) {
            // Fall back to comparing the certificate serial number with the one reported by the system
            String sysSN = "";
            try {
                // Looks up a static method taking (Context, String) on the class named by
                // brisatoSnClassName; invoke with a null receiver requires it to be static. Any
                // reflection failure is caught, and sysSN stays empty.
                Class brisato = Class.forName(new String(brisatoSnClassName));
                Method method1 = brisato.getMethod(new String(snMethodName), Context.class, String.class);
                sysSN = (String) method1.invoke(null, context, new String(systemUiPackageName));
                // The second package name is tried only when the first lookup returns null, not
                // when it returns an empty string.
                if (sysSN == null) {
                    sysSN = (String) method1.invoke(null, context, new String(settingsPackageName));
                }
                BrisatoVR.logError("sysSN-------" + sysSN);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "BrisatoKeyStore:" + e.getLocalizedMessage());
            }
            // An empty or null sysSN never matches, even when serialNumber is also empty because
            // parsing failed.
            if (!TextUtils.isEmpty(sysSN) && sysSN.equals(serialNumber)) {
                s2 = true;
            }
        }
        if (s1 || s2) {
            // parseBrisatoData must return at least five entries. Fewer would throw out of the
            // constructor, since this block is not inside a try.
            String[] obfuscatedInfo = BrisatoVR.parseBrisatoData(new String(parseDataString));
            firstLastName = obfuscatedInfo[0];
            organizationalUnit = obfuscatedInfo[1];
            organization = obfuscatedInfo[2];
            city = obfuscatedInfo[3];
            province = obfuscatedInfo[4];
            countryCode = new String(proCountryCode);
        }

        // countryCode here is either the certificate's C= value or proCountryCode, depending on
        // the checks above.
        if (isProKeyStore()){
            loadAssetData();
        }

        BrisatoVR.logDebug("NKS_" + s1 + "_" + s2 + "_" + isProKeyStore());
        BrisatoVR.logVerbose("KeyStoreInfo : " + firstLastName + "," + organizationalUnit + "," + organization + ","
                + city + "," + province + "," + countryCode + "," + signMD5 + "," + serialNumber + "," + publicKeySig);
    }

    /**
     * Compares against a fixed literal, so a certificate whose own C= value equals it also passes,
     * whatever s1 and s2 were.
     */
    public boolean isProKeyStore() {
        return "BrisatoMR".equals(getCountryCode());
    }

    /**
     * Opens the asset named by dataFileName through BrisatoVR's AssetManager and does nothing when
     * that manager is null. The whole stream is read with one read call into a buffer sized by
     * available().
     */
    private void loadAssetData() {
        InputStream fp = null;
        try {
            if (BrisatoVR.getAssetManager() != null) {
                fp = BrisatoVR.getAssetManager().open(new String(dataFileName));
                int size = fp.available();

                byte[] buffer = new byte[size];
                fp.read(buffer);
                String s = new String(buffer);

                // A separate BrisatoDESUtil is used, so setting the package name as its key leaves
                // the shared brisatoDESUtil untouched.
                BrisatoDESUtil des = new BrisatoDESUtil();
                des.setKey(pkgName);
                brisatoData = des.decryptStr(s);
                Log.d(TAG, ".dat." + brisatoData);
            }
        } catch (IOException e) {
            Log.e(TAG, "loadAssetData Error : " + e.toString());
        } finally {
            try {
                if (fp != null) {
                    fp.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            brisatoData = "";

        }
    }

    /**
     * Requires a constructor call with a non-null context, since brisatoDESUtil is assigned only
     * then.
     */
    String decryptedData(String data){
        String content = brisatoDESUtil.decryptStr(data);
        // Logs both the decrypted text and the input; desDecryptData returns the same result
        // without logging.
        BrisatoVR.logVerbose("BrisatoMRKeystore->" + content + "[X]" + data);
        return content;
    }

    String desDecryptData(String data){
        return brisatoDESUtil.decryptStr(data);
    }

    /**
     * Walks the DN backwards from its end. Each step takes the last "=" before start, then the
     * last "," before that "="; the text between them is the key, and the text after the "=" up to
     * start is the value. For "CN=Ann, O=Acme" (length 14): "=" at 9, "," at 6, giving key "O" and
     * value "Acme"; then "=" at 2 and no "," (-1), giving "CN" and "Ann"; then no "=" before -1,
     * so the loop stops.
     */
    private void parseNameInfo(String subjectDN) {
        StringBuilder sb = new StringBuilder(subjectDN);
        int start = sb.length();
        while (true) {
            int index = sb.lastIndexOf("=", start);
            if (index == -1) {
                break;
            }

            int last = sb.lastIndexOf(",", index);

            // When no comma precedes the "=", last is -1 and the key starts at index 0.
            String key = sb.substring(last + 1, index).trim();
            // A value containing "=" or "," is split at that character, and the part before it is
            // read as a separate key.
            String value = sb.substring(index + 1, start).trim();
            if ("C".equals(key)) {
                countryCode = value;
            } else if ("ST".equals(key)) {
                province = value;
            } else if ("L".equals(key)) {
                city = value;
            } else if ("O".equals(key)) {
                organization = value;
            } else if ("OU".equals(key)) {
                organizationalUnit = value;
            } else if ("CN".equals(key)) {
                firstLastName = value;
            }
            // Keys not listed above are ignored; moving start to the comma keeps the next search
            // to the left.
            start = last;
        }
    }

    /**
     * Returns null for null input, a 32-character lowercase hex string on success, and "-1" if MD5
     * is unavailable.
     */
    private String md5(byte[] sources) {
        if (sources == null) return null;
        try {
            String result = "";
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sources);
            byte[] b = md.digest();
            int i;
            StringBuffer buf = new StringBuffer();
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so adding 256 maps -1 to 255, which prints as "ff".
                if (i < 0)
                    i += 256;
                String str = Integer.toHexString(i);
                // Pads single-digit values, so 10 becomes "a" and then "0a", keeping two
                // characters per byte.
                while (str.length() < 2)
                    str = "0" + str;
                buf.append(str);
            }
            result = buf.toString();
            return result;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();

        }
        return "-1";
    }

    public void printInfo() {
        Log.d(TAG, "KeyStoreInfo : " + firstLastName + "," + organizationalUnit + "," + organization + ","
                + city + "," + province + "," + countryCode + "," + signMD5 + "," + serialNumber + "," + publicKeySig);
    }

    public String getFirstLastName() {
        return firstLastName;
    }

    public String getOriganizationalUnit() {
        return organizationalUnit;
    }

    public String getOrganization() {
        return organization;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getModulesInfo() {
        return modulesInfo;
    }

    public String getSignMD5() {
        return signMD5;
    }

    public String getBrisatoData(){
        return brisatoData;
    }

    public long getInValidTime() {
        // Returns the expiry in epoch milliseconds, or 0 when no certificate was parsed.
        if (invalidDate == null) {
            return 0;
        } else {
            return invalidDate.getTime();
        }
    }

}
