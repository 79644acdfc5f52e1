package com.brisato.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.ControllerDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the command channel to "com.brisato.controller.service". Each query is an int
 * request code with a "pkg" bundle sent through CmdServiceManager.
 */
public final class BrisatoRecomdService extends CmdServiceManager {
    OnDownloadProcessListener downloadListener;
    ControllerKeyMapManager.OnControllerKeyMapUpdateListener keyMapUpdateListener;

    public BrisatoRecomdService(Context context, Handler handler) {
        super(context, handler);
        this.serviceAction = "com.brisato.controller.service";
    }

    public final void putSetting(String key, String value) {
        CmdMessage message = new CmdMessage(5);
        message.putString("key", key);
        message.putString("value", value);
        sendCommand(message);
    }

    /**
     * Returns null when the service is not bound or gives no reply.
     */
    public final PushData queryPushData(String packageName) {
        Bundle data;
        if (this.service == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("pkg", packageName);
        data = sendRequest(0, bundle);
        if (data == null) {
            return null;
        }
        return new PushData(data);
    }

    /**
     * The super handler runs first. Command 2 reports download progress and is dropped when the
     * bundle or "pkg" is missing. Command 21 signals that the key map finished loading.
     */
    @Override
    protected final void onCommand(CmdMessage message) {
        super.onCommand(message);
        String pkgName;
        if (message.getCmd() == 2) {
            Bundle dataBundle = message.getDataBundle();
            if (dataBundle == null) {
                return;
            }
            pkgName = message.getString("pkg");
            if (pkgName == null) {
                return;
            }
            DownloadFileTask task = new DownloadFileTask(dataBundle);
            if (this.downloadListener != null) {
                this.downloadListener.onDownloadProcessChanged(task.taskId, task.state, pkgName, task);
            }
        } else if (message.getCmd() == 21 && this.keyMapUpdateListener != null) {
            this.keyMapUpdateListener.onControllerKeyMapLoadComplete();
        }
    }

    public final PushData getPushDataById(int id, String packageName) {
        Bundle data;
        if (this.service == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("pkg", packageName);
        bundle.putInt("id", id);
        data = sendRequest(6, bundle);
        if (data == null) {
            return null;
        }
        return new PushData(data);
    }

    public final void deleteDataFiles(int id, boolean isIncludeFile, String pkg) {
        CmdMessage message = new CmdMessage(7);
        message.putInt("dataid", id);
        // The flag is added only when the message has a data bundle; otherwise the command is sent
        // without it.
        if (message.data != null) {
            message.data.putBoolean("isIncludeFile", isIncludeFile);
        }
        message.putString("pkg", pkg);
        sendCommand(message);
    }

    public final void stopPush(PushData data, String packageName) {
        if (data == null) {
            Log.e(this.TAG, "Why push data is null when stop?");
            return;
        }
        CmdMessage message = new CmdMessage(4);
        message.putLong("dataid", data.id);
        message.putString("pkg", packageName);
        sendCommand(message);
    }

    /**
     * A null package means this app's package. Always returns a list, which is empty when there is
     * no service or no reply.
     */
    public final List getPushDataList(String packageName) {
        List list = new ArrayList();
        if (this.service == null) {
            return list;
        }
        if (packageName == null && this.mContext != null) {
            packageName = this.mContext.getPackageName();
        }
        Bundle bundle = new Bundle();
        bundle.putString("pkg", packageName);
        Bundle[] bundles = sendBundleRequest(8, bundle);
        if (bundles == null) {
            return list;
        }
        for (Bundle data : bundles) {
            list.add(new PushData(data));
        }
        return list;
    }

    /**
     * Only the first returned bundle is used. Returns null when none come back.
     */
    public final PushPkgUnit getPkgUnit(String pkg) {
        Bundle bundle = new Bundle();
        bundle.putString("pkg", pkg);
        Bundle[] bundles = sendBundleRequest(14, bundle);
        if (bundles == null || bundles.length <= 0) {
            return null;
        }
        return new PushPkgUnit(this.mContext, bundles[0]);
    }

    public final int getPushResult(PushData data, String packageName) {
        if (data == null || this.mContext == null) {
            return 0;
        }
        if (packageName == null) {
            packageName = this.mContext.getPackageName();
        }
        // The id is narrowed to int, so ids above Integer.MAX_VALUE wrap; for example 2147483648
        // becomes -2147483648.
        int id = (int) data.id;
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("pkg", packageName);
        Bundle b = sendRequest(16, bundle);
        if (b != null) {
            return b.getInt("res");
        }
        // 0 is returned both for a missing reply and for missing input.
        return 0;
    }

    public final int getPushState(PushData data, String packageName) {
        if (data == null || this.mContext == null) {
            return 0;
        }
        if (packageName == null) {
            packageName = this.mContext.getPackageName();
        }
        int id = (int) data.id;
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("pkg", packageName);
        Bundle b = sendRequest(17, bundle);
        if (b != null) {
            return b.getInt("res");
        }
        return 0;
    }

    /**
     * The user's answer to a push shown by this app: an accepted push is handed to the push
     * service as if its notification was opened; a declined one is stopped.
     */
    public final void handlePushData(int id, boolean accept) {
        if (this.mContext == null) {
            return;
        }
        String pkg = this.mContext.getPackageName();
        PushData data = getPushDataById(id, pkg);
        if (data == null) {
            return;
        }
        if (!accept) {
            stopPush(data, pkg);
            return;
        }
        Intent intent = new Intent("com.brisato.push.notification");
        intent.putExtra("data", data.getBundle());
        intent.putExtra("game_package", pkg);
        intent.putExtra("package", pkg);
        this.mContext.sendBroadcast(intent);
    }

    public final ControllerDeviceInfo getControllerInfo(String deviceName) {
        // Returns null for a null device name or when the service is not enabled.
        if (deviceName == null || !isServiceEnable()) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", deviceName);
        bundle.putString("pkg", this.mContext.getPackageName());
        Bundle b = sendRequest(19, bundle);
        if (b != null) {
            return new ControllerDeviceInfo(b);
        }
        return null;
    }

    public final PushData getLatestPushData() {
        if (!isServiceEnable()) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("pkg", this.mContext.getPackageName());
        Bundle b = sendRequest(20, bundle);
        if (b != null) {
            return new PushData(b);
        }
        return null;
    }
}
