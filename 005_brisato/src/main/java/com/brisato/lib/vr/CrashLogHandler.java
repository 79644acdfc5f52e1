/*
 * Handles uncaught exceptions by writing the stack trace, SDK and app version lines and every
 * Build field to a log file under external storage. It then passes the exception on to the handler
 * that was the default when this object was built. Version and build text are gathered once in the
 * constructor, so the crash path only formats and writes.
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
 * 系统异常时，记录错误信息到文件中...
 */
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {

    private static String TAG = "ccc";

    private Context context; // 程序的Context对象

    /**
     * Read when the object is built; if this object is then installed as the default, the crash
     * still reaches the earlier handler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); // 系统默认的UncaughtException处理类

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());// 用于格式化日期,作为日志文件名的一部分

    /**
     * Counts crashes seen by this instance and goes into the file name, so two crashes in the same
     * second get different files.
     */
    private int id = 0;

    /**
     * 包名，用于生成异常文件名
     */
    private String packageName = "Default";

    private String apiVersionInfo = "Default";
    private String appVersionInfo = "Default";
    private String systemInfo = "Default";

    public CrashLogHandler(Context context) {
        this.context = context;
        packageName = context.getPackageName();
        apiVersionInfo = String.format(Locale.getDefault(), "ApiVerInfo : ReleaseDate %d, JarVersion %d, SDKVersion %d", BrisatoVRApi.NVR_JAR_RELEASE_DATE, BrisatoVRApi.NVR_JAR_VERSION, BrisatoVRApi.NVR_SDK_VERSION);
        appVersionInfo = getAppVersionInfo();
        systemInfo = getBuildInfo();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // Incremented before the file name is built, so the first file ends in "_1".
        id++;
        System.out.println(">>>>>>>>>> 程序出错，请查看 sdcard/BrisatoSDK.Log目录下log文件... ");
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The trace is rendered to a string once so the same text goes to logcat and to the file.
        ex.printStackTrace(printWriter);
        printWriter.close();
        String errorInfo = stringWriter.toString();
        Log.e(TAG, "[ErrorInfo] >>>>>>>>>> " + errorInfo);

        // 保存错误报告文件
        if (TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
            final File logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/BrisatoSDK.Log");
            // The mkdir result is not checked; if the folder cannot be made, opening the file
            // throws FileNotFoundException, which is caught below.
            logFile.mkdir();
            String curTime = dateFormat.format(Calendar.getInstance().getTime());
            final String logNameStr = packageName + ".crash-" + curTime + "_" + id + ".log";
            File file = new File(logFile.getAbsolutePath(), logNameStr);
            FileOutputStream logOutputStream = null;
            try {
                // Opened in append mode, so a repeated name adds to the existing file instead of
                // replacing it.
                logOutputStream = new FileOutputStream(file, true);
                logOutputStream.write(("Time : " + curTime + "\n").getBytes());
                logOutputStream.write((this.apiVersionInfo + "\n").getBytes());
                logOutputStream.write((this.appVersionInfo + "\n").getBytes());
                // systemInfo already ends each entry with a newline, so the trace starts on its
                // own line.
                logOutputStream.write(systemInfo.getBytes());
                logOutputStream.write(errorInfo.getBytes());
                logOutputStream.flush();
            } catch (final FileNotFoundException ex2) {
                Log.e(TAG, "FileNotFoundException error : ", ex2);
            } catch (final IOException ex2) {
                Log.e(TAG, "IOException error : ", ex2);
            } finally {
                if (logOutputStream != null) {
                    try {
                        logOutputStream.close();
                    } catch (final IOException ex2) {
                        Log.e(TAG, "IOException error : ", ex2);
                    }
                }
            }
        } else {
            Log.e(TAG, "write error log failed , getExternalStorageState is not MEDIA_MOUNTED ! " + Environment.getExternalStorageState());
        }
        try {
            // Waits 100 ms before passing the exception on; an interrupt is only logged.
            Thread.sleep(100);
        } catch (final InterruptedException ex3) {
            Log.e(TAG, "error : ", ex3);
        }
        // With no earlier handler, handling ends here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Reads every declared static field of Build by reflection into one name=value line each. Any
     * exception, such as a null field value on toString, ends the loop and returns the lines
     * gathered so far.
     */
    private static String getBuildInfo() {
        StringBuffer sb = new StringBuffer();
        try {
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();
                sb.append(name + "=" + value);
                sb.append("\n");
            }
        } catch (Exception ex) {
            Log.e(TAG, "error : ", ex);
        }
        return sb.toString();
    }

    /**
     * Any failure looking up the package gives a fixed fallback text instead of a version line.
     */
    private String getAppVersionInfo() {
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return "AppVerInfo : VersionName " + pi.versionName + ", VersionCode " + pi.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "版本号未知";
    }
}
