/*
 * Writes a crash report for an uncaught exception, then hands the exception to whatever default
 * handler existed when this object was built. uncaughtException gathers the SDK version constants,
 * the app version, the declared Build fields and the full stack trace. It logs the trace and, only
 * when external storage is mounted, appends the report to a new file in BrisatoSDK.Log. The id
 * counter is the only state kept from one crash to the next.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 用来捕获未捕获异常，当程序发生Uncaught异常的时候，有该类来接管程序
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/** 日志 Tag **/
	private static String TAG = "ccc";

	/** 系统默认的异常处理类(默认情况下，系统会终止当前的异常程序) **/
	private Thread.UncaughtExceptionHandler defaultHandler;

	/** 程序的Context对象 **/
	private Context context;
	/** 用来获得当前系统时间 **/
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
	/** 序号 **/
	private int id = 0;

	/**
	 * The previous default is captured here, so the handler installed before this object exists is
	 * the one called after each report.
	 */
	public CrashHandler(Context context) {
		this.context = context;
		// 获取系统默认的UncaughtException处理器
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * 这个地方配置App关键的异常基本信息，包括版本号，崩溃的堆栈信息，以及崩溃的错误日志
	 */
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		// id grows by one per crash handled, so two crashes within the same second still get
		// distinct file names.
		id += 1;
		System.out.println(">>>>>>>>>> 程序出错，请查看 sdcard/BrisatoSDK.Log目录下log文件... ");
		String packageName = context.getPackageName();
		StringBuilder apiVerInfo = new StringBuilder();
		apiVerInfo.append(String.format(Locale.getDefault(), "ApiVerInfo : ReleaseDate %d, JarVersion %d, SDKVersion %d",
				BrisatoVRApi.NVR_JAR_RELEASE_DATE, BrisatoVRApi.NVR_JAR_VERSION, BrisatoVRApi.NVR_SDK_VERSION));
		String appVerInfo = getAppVersionInfo();
		String buildVerInfo = getBuildInfo();
		String errorLog = getStackTraceInfo(ex);
		Log.e(TAG, ">>>>>>>>>> " + errorLog);

		String state = Environment.getExternalStorageState();
		// With storage not mounted, only the logcat line above records the crash and no file is
		// written.
		if (!TextUtils.equals(Environment.MEDIA_MOUNTED, state)) {
			Log.e(TAG, "write error log failed , getExternalStorageState is not MEDIA_MOUNTED ! " + state);
		} else {
			File folder_m = new File(Environment.getExternalStorageDirectory().getPath() + "/BrisatoSDK.Log");
			folder_m.mkdir();
			// 以当前时间创建log文件
			String time = dateFormat.format(Calendar.getInstance().getTime());

			final String prefix_key = packageName + ".crash";
			final String suffix_key = ".log";
			// For example, the first crash gives "<package>.crash-<yyyy_MM_dd_HH_mm_ss>_1.log".
			String fileName = prefix_key + "-" + time + "_" + id + suffix_key;

			File file_m = new File(folder_m.getAbsolutePath(), fileName);
			try {
				// mkdir's result is not checked, so a folder that could not be made shows up here
				// as FileNotFoundException, which is only logged.
				FileOutputStream fos_m = new FileOutputStream(file_m, true);
				fos_m.write(("Time : " + time + "\n").getBytes());
				fos_m.write((apiVerInfo + "\n").getBytes());
				fos_m.write((appVerInfo + "\n").getBytes());
				fos_m.write(buildVerInfo.getBytes());
				fos_m.write(errorLog.getBytes());
				fos_m.flush();
				fos_m.close();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException error : ", e);
			} catch (IOException e) {
				Log.e(TAG, "IOException error : ", e);
			}
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Log.e(TAG, "error : ", e);
		}
		// With no previous handler, the method returns after the report without passing the
		// exception anywhere else.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
	
	/**
	 * Reads each declared Build field by reflection, one name=value line apiece; any exception,
	 * such as a null value, ends the loop but the lines gathered so far are still returned.
	 */
	private static String getBuildInfo() {
		StringBuffer buildInfo = new StringBuffer();
        try {
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();
                buildInfo  .append(name + "=" + value);
                buildInfo .append("\n");               
            }
        } catch (Exception e) {
            Log.e(TAG, "error : ", e);
        }
        return buildInfo.toString();
     }
	
	private String getAppVersionInfo() {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			StringBuilder appInfo = new StringBuilder();
			appInfo.append("AppVerInfo : VersionName ").append(pi.versionName).append(", VersionCode ").append(pi.versionCode);
			return appInfo.toString();
		} catch (Exception e) {
			Exception ex = e;
			ex.printStackTrace();
			// When the package lookup fails, a fixed fallback text takes the place of the version
			// line in the report.
			return "版本号未知";
		}
	}
	
	private static String getStackTraceInfo(final Throwable throwable) {
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace also writes causes and suppressed exceptions, so the report holds the
        // whole chain.
        throwable.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }
}
