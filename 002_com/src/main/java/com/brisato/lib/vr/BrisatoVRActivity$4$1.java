package com.brisato.lib.vr;

import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Runs on the UI thread. From API 23 it requests only the permissions not yet granted. If all are
 * granted it requests nothing, and no result callback follows. Below API 23 nothing is requested.
 * The current grant states go straight to onRequestPermissionsResult with the shared request code.
 * A null names array throws on names.length.
 */
final class BrisatoVRActivity$4$1 implements Runnable {
    private BrisatoVRActivity$4 outer;
    private String[] names;

    BrisatoVRActivity$4$1(BrisatoVRActivity$4 outer, String[] names) {
        this.outer = outer;
        this.names = names;
    }


    @Override
    public final void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BrisatoVR.logDebug("requestPermissions.SDK." + Build.VERSION.SDK_INT);
            int total = names.length;
            PackageManager pm = this.outer.host.getPackageManager();
            String packageName = this.outer.host.getPackageName();
            java.util.List<String> requestList = new ArrayList<String>(total);
            for (int i = 0; i < total; i++) {
                int res = pm.checkPermission(names[i], packageName);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    requestList.add(names[i]);
                    BrisatoVR.logDebug("NEED GRANT " + names[i]);
                }
            }
            if (requestList.size() > 0) {
                String[] requestArray = requestList.toArray(new String[requestList.size()]);
                this.outer.host.requestPermissions(requestArray, BrisatoVRActivity.permissionRequestCode);
            }
        } else {
            BrisatoVR.logDebug("requestPermissions.packageManager.checkPermission");
            int[] grantResults = new int[this.names.length];
            PackageManager packageManager = this.outer.host.getPackageManager();
            String packageName = this.outer.host.getPackageName();
            int permissionCount = this.names.length;
            for (int i = 0; i < permissionCount; i++) {
                grantResults[i] = packageManager.checkPermission(this.names[i], packageName);
            }

            this.outer.host.onRequestPermissionsResult(
                    BrisatoVRActivity.permissionRequestCode,
                    this.names,
                    grantResults);
        }
    }
}
