package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import com.brisato.lib.vr.engine.ByteBufferWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

final class AppCheckHelper {
	public static boolean useVREngine     = false;
	public static boolean isBrisatoSystem = false;   
	public static boolean useCardboardSdk = false;   
	public static boolean disableTexturePoint = false;
	public static TRACKER trackerType     = TRACKER.ORIGIN;
	private static String sdkToken        = "";

	static void setupActivity(Activity nvr) {
		if (nvr == null) {
			return;
		}
		ByteBufferWriter.value = sdkToken =  nvr.getIntent().getStringExtra("brisato_vr_sdk");
	}
	
	static boolean checkEnv(Context context) {
		if(NVRUtils.isBrisatoOS(context) || TextUtils.equals(sdkToken, getChecker(context))
				|| new File(Environment.getExternalStorageDirectory() + "/usr/data/com.brisato/922169d4a8d08ca1b6a7d392bbdd6863").exists()){
			return true;
		} else {
			return false;
		}
	}
	
	static String getChecker(Context context) {
        if (context == null) {
            return null;
        }
        String pkgName = context.getPackageName();
        String res = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            String pubSign = getPublicSig(sign.toByteArray());
            res = md5(pubSign);
        } catch (Exception e) {
            NVRLog.e(e.toString());
        }
        return res;

    }

	// Encryption mode: asset apkpass.txt must hold this digest of the device id
	static String encodeDeviceInfo(String deviceInfo) {
		return md5(deviceInfo);
	}
	
	private static String md5(String signature){
        if (signature == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(signature.getBytes());
			byte[] b = md.digest();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				int a = b[i] & 0xff;
				String s = Integer.toHexString(a);
				while (s.length() < 2) {
					s = "0" + s;
				}
				buf.append(s);
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			NVRLog.e(e.toString());
			e.printStackTrace();
		}

		return "-1";
    }

	// Extracts the modulus part from the certificate's public key description
	private static String getPublicSig(byte[] sig) {
		if (sig == null) {
			return null;
		}
		try {
			CertificateFactory cf = CertificateFactory
					.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(sig));
			String s = cert.getPublicKey().toString();
			String[] ns = s.split("modulus");
			if (ns.length > 1) {
				ns = ns[1].replace("\\n", "").substring(1).trim()
						.split("public");
				s = ns[0].replace("\\n", "").replace(",", "").trim();
			}
			return s;
		} catch (CertificateException e) {
			e.printStackTrace();
			NVRLog.e(e.toString());
		}
		return null;
	}
	
	static boolean hasNvrCategory(Context context) {
		if(context == null){
			return false;
		}
		
		Intent intent = new Intent(Intent.ACTION_MAIN, null);  
		intent.addCategory("com.brisato.intent.category.NVR");
		intent.setPackage(context.getPackageName());
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		return infos != null && infos.size() > 0;
	}
}
