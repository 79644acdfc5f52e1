/*
 * Keeps, for the whole process, the plugin ids the app declares, the verify result and plugin ids
 * reported by BrisatoVRService, and the listeners told of that result. initEngineSDKType runs once
 * per instance: it picks the engine type (0 for BrisatoVRActivity or default, 3 when the
 * activity's meta-data marks it as a Unity activity), checks for the voice driver package and
 * settles the key-store flag. addDeclaredPluginId turns plugin names into ids through a per-engine
 * table, so other names should be declared after initialization. parsePluginIds stores the
 * service's status and ids, then calls the listeners. isDeclaredPluginId and commonCheck answer
 * only while the key-store flag is 1.
 */
package com.brisato.lib.vr.verify;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRActivity;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.listener.NVRVerifyListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide singleton holding the plugin ids this app declares, the ids granted by
 * BrisatoVRService, the verify status, and the listeners told of that status.
 */
public class BrisatoPluginManager {
    /**
     * Brisato-VR engine plugin definition
     */
    private static final int PLUGIN_ID_1 = 1; // 0x0001---6DOF
    private static final int PLUGIN_ID_2 = 2; // 0x0002---语音识别
    private static final int PLUGIN_ID_3 = 3; // 0x0003---手势识别
    private static final int PLUGIN_ID_4 = 4; // 0x0004---录屏分享(Studio)
    private static final int PLUGIN_ID_5 = 5; // 0x0005---Marker识别(Studio)
    private static final int PLUGIN_ID_6 = 6; // 0x0006---录屏分享(Unity)
    private static final int PLUGIN_ID_7 = 7; // 0x0007---Marker识别(Unity)
    private static final int PLUGIN_ID_8 = 8; // 0x0008---基础插件
    private static final int PLUGIN_ID_9 = 9; // 0x0009---物体识别(Unity)
    private static final int PLUGIN_ID_10 = 10; // 0x000A---物体识别(Studio)
    private static final int PLUGIN_ID_11 = 11; // 0x000B---SLAM(Unity)
    private static final int PLUGIN_ID_12 = 12; // 0x000C---SLAM(Studio)
    private static final int PLUGIN_ID_13 = 13;
    private static final int PLUGIN_ID_14 = 14;
    private static final int PLUGIN_ID_15 = 15;
    private static final int PLUGIN_ID_16 = 16;
    private static final int PLUGIN_ID_17 = 17;
    private static final int PLUGIN_ID_18 = 18;

    public static final String[] PLUGIN_NAME_ARRAY = { "NULL",
            "6DOF", "VOICE", "GESTURE", "RECORD", "MARKER", "BASIS", "RECOGINIZE", "SLAM"};

    /**
     * Only 0 and 3 are assigned in this class, but every non-zero value selects the Unity id table
     * and Unity ids.
     */
    private int engineSDKType = 0;//0 BrisatoVRActivity / default, 3 unity

    // plugin name index -> plugin id, for engineSDKType 0
    private static int[] pluginIdMappingArr_Studio = new int[]{-1, 1, 2, 3, 4, 5, 8, 10, 12};
    // plugin name index -> plugin id, for other engine types (unity)
    private static int[] pluginIdMappingArr_Unity = new int[]{-1, 1, 2, 3, 6, 7, 8, 9, 11};

    /**
     * Finds the name's position in PLUGIN_NAME_ARRAY and uses that position to index the table for
     * the current engine type. For example, "RECORD" is at index 4, giving 4 for engine type 0 and
     * 6 otherwise. "NULL" gives -1, and so do unknown names and null.
     */
    private int getPluginIdByName(String pluginName) {
        int index = 0;
        for (String name : PLUGIN_NAME_ARRAY) {
            if (pluginName != null && pluginName.equals(name)) {
                if (engineSDKType == 0) {
                    return pluginIdMappingArr_Studio[index];
                } else {
                    return pluginIdMappingArr_Unity[index];
                }
            }
            index++;
        }
        return -1;
    }

    private static volatile BrisatoPluginManager instance;
    /**
     * declaredPluginIdsList holds ids the app declared by name. pluginIdsList holds the ids
     * reported by the service in parsePluginIds, always seeded with 8.
     */
    private List<Integer> declaredPluginIdsList = new ArrayList<Integer>();
    private List<Integer> pluginIdsList = new ArrayList<Integer>();
    private CopyOnWriteArrayList<NVRVerifyListener> verifyListeners = new CopyOnWriteArrayList<NVRVerifyListener>();

    /**
     * verifyStatus and isParsed are written by parsePluginIds and reset by destroy. isProKeyStore
     * is -1 until initEngineSDKType, enableSdkVerifyMode or refreshKeyStoreStatus sets it.
     */
    private int verifyStatus = -1;//0 success
    private boolean isParsed = false;// 是否已经解析过
    private int isProKeyStore = -1;//-1 还未查找, 0 非PRO证书, 1 PRO证书
    private boolean hasInited = false;

    private boolean isSupportVoice = false;
    private boolean isSdkVerifyMode = false;

    /**
     * Setting the flag to 1 here before initEngineSDKType means the BrisatoKeyStore lookup there
     * is skipped.
     */
    public void enableSdkVerifyMode() {
        isSdkVerifyMode = true;
        isProKeyStore = 1;
        BrisatoVR.logDebug("enableSdkVerifyMode." + isProKeyStore);
    }

    public void initEngineSDKType(Activity activity, Context context) {
        initEngineSDKType(activity, context, false);
    }

    public void initEngineSDKType(Activity activity, Context context, boolean isForce) {
        // The guard also rejects later calls with isForce set. It is not reset by destroy, only by
        // clear creating a fresh instance.
        if (hasInited) {
            BrisatoVR.logError("initEngineSDKType return, because has inited, " + isForce);
            return;
        } else {
            hasInited = true;
        }
        // BASIS is added before the engine type is known, which works because it maps to 8 in both
        // tables.
        addDeclaredPluginId("BASIS");//base plugin, do not remove !!!!!!!!!
        PackageManager packageManager = null;
        if (activity != null) {
            packageManager = activity.getPackageManager();
        } else if (context != null) {
            packageManager = context.getPackageManager();
        }
        // At least one of activity or context must be non-null. Otherwise packageManager is null,
        // and the resulting NullPointerException is not caught by the NameNotFoundException
        // handler.
        try {
            packageManager.getPackageInfo("com.brisato.voicedriver", 0);
            isSupportVoice = true;
        } catch (PackageManager.NameNotFoundException ex) {
            isSupportVoice = false;
            BrisatoVR.logDebug("Check pkg com.brisato.voicedriver " + ex.getMessage());
        }

        if (activity != null && activity instanceof BrisatoVRActivity) {
            engineSDKType = 0;
        } else {
            if (activity != null) {
                try {
                    ActivityInfo ai = packageManager.
                            getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    // A missing bundle yields FALSE. String.valueOf lets both a Boolean true and
                    // the string "true" in meta-data select Unity.
                    Object obj = bundle == null ? Boolean.FALSE : bundle.get("unityplayer.UnityActivity");
                    if (obj != null && "true".equals(String.valueOf(obj))) {
                        engineSDKType = 3;//unity
                    } else {
                        engineSDKType = 0;
                    }
                } catch (Exception ex) {
                    // Any failure reading the activity's meta-data falls back to the Studio type.
                    engineSDKType = 0;
                    Log.e("ccc", "initEngineSDKType-init meta data failed ," + ex.getLocalizedMessage());
                }
            }
        }
        // isForce overrides whatever was detected above.
        if (isForce) engineSDKType = 0;
        BrisatoVR.initMetaData(context);
        // The key store is queried only when no earlier call has set the flag.
        if (isProKeyStore == -1) {
            isProKeyStore = new BrisatoKeyStore(context).isProKeyStore() ? 1 : 0;
        }
        Log.d("ccc", "NPM.edt." + engineSDKType + "." + isProKeyStore);
    }

    private BrisatoPluginManager() {

    }


    /**
     * Double-checked locking relies on the volatile field, so other threads see a fully built
     * instance.
     */
    public static BrisatoPluginManager getInstance() {
        if (instance == null) {
            synchronized (BrisatoPluginManager.class) {
                if (instance == null) {
                    instance = new BrisatoPluginManager();
                }
            }
        }
        return instance;
    }

    /**
     * After clear, the next getInstance builds a new object whose hasInited is false, so
     * initialization can run again.
     */
    public static void clear() {
        if (instance != null) {
            instance.destroy();
        }
        instance = null;
    }

    /**
     * Unknown names and repeats are dropped. The id stored depends on engineSDKType at call time.
     */
    public void addDeclaredPluginId(String pluginName) {
        int id = getPluginIdByName(pluginName);
        if (id < 0) return;//filter invalid
        if (!declaredPluginIdsList.contains(id)) {
            declaredPluginIdsList.add(id);
        }
    }

    public String getDeclaredPluginIds() {
        // Turns a list such as [8, 4] into "8, 4".
        String ids = declaredPluginIdsList.toString().
                replace("[", "").replace("]", "");
        return ids;
    }

    public boolean isDeclaredPluginId(int id) {
        // A non-pro key store denies every id, including 8.
        if (!isProKeyStore()) return false;
        if (declaredPluginIdsList.size() == 0) {
            Log.e("ccc", "declaredPluginIdsList is empty ! ");
        }
        // Id 8 passes even when undeclared. An empty list is only logged, not treated as an error.
        if (id == PLUGIN_ID_8) {//PLUGIN_ID_8 默认true
            return true;
        }
        return declaredPluginIdsList.contains(id);
    }

    public boolean isProKeyStore() {
        if (isProKeyStore == -1) {
            Log.e("ccc", "isProKeyStore=-1, lost call initEngineSDKType ?");
        }
        if (isProKeyStore == 1) {
            return true;
        }
        return false;
    }

    public void refreshKeyStoreStatus(BrisatoVRService nvrService) {
        // Can only raise the flag to 1; never lowers it.
        if (nvrService.isVerifySDKKeyMode()) {
            this.isProKeyStore = 1;
            BrisatoVR.logDebug("refreshKeyStoreStatus.1");
        }
    }


    /**
     * Replaces any earlier result. isParsed stays false while the list is rebuilt. A string like
     * "4,abc,,4" yields [8, 4]: "abc" fails parsing and is skipped, the empty entry is logged, and
     * the second 4 is a duplicate.
     */
    public void parsePluginIds(BrisatoVRService nvrService) {
        int status = nvrService.getVerifyStatus();
        String ids = nvrService.getPluginIds();
        this.verifyStatus = status;
        this.isParsed = false;
        this.pluginIdsList.clear();
        this.pluginIdsList.add(PLUGIN_ID_8);//add 8
        // An empty or null id string still counts as parsed and still notifies listeners with the
        // service status.
        if (TextUtils.isEmpty(ids)) {
            isParsed = true;
            notifyVerifyStatus();
            Log.d("ccc", "ids Support : " + Arrays.toString(pluginIdsList.toArray()));
            return;
        }
        // Entries are not trimmed, so "4, 5" makes " 5" fail Integer.valueOf and it is skipped.
        String[] idsArray = ids.split(",");
        for (String id : idsArray) {
            if (!TextUtils.isEmpty(id) && !"null".equals(id)) {
                Integer ID = null;
                try {
                    ID = Integer.valueOf(id);
                } catch (Exception e) {
                    Log.e("ccc", "Integer.valueOf failed, " + id + "." + e.getLocalizedMessage());
                }
                if (ID == null) {
                    Log.e("ccc", "parsePluginIds error : " + id);
                    continue;
                }
                if (!this.pluginIdsList.contains(ID)) {
                    this.pluginIdsList.add(ID);
                }
            } else {
                Log.e("ccc", "Exp_parsePluginIds error : " + id);
            }
        }
        isParsed = true;
        notifyVerifyStatus();
        Log.d("ccc", (verifyStatus + ".S:" + Arrays.toString(pluginIdsList.toArray()) + ".D:" + Arrays.toString(declaredPluginIdsList.toArray())));
    }

    /**
     * Requires a pro key store, a completed parse and status 0. It checks the declared list rather
     * than the service's list, and unlike isDeclaredPluginId it has no exception for id 8.
     */
    private boolean commonCheck(int id) {
        if (!isProKeyStore()) return false;
        if (!isParsed) return false;
        if (verifyStatus != 0) {
            Log.e("ccc", "commonCheck failed, because verify failed status is " + verifyStatus + ", pluginId = " + id);
            return false;
        }
        if (!declaredPluginIdsList.contains(id)) {
            return false;
        }
        return true;
    }

    public boolean isSupportPluginId(int id) {
        // Six-axis support is assumed unless the property is exactly "0", so a missing property
        // (default "-1") counts as supported.
        if (id == PLUGIN_ID_1) {
            //检查是否具有六轴支持
            String value = BrisatoVR.getSystemProperty("nvr.sixdof.support", "-1");
            if (!"0".equals(value)) {
                return true;
            }
            return false;
        } else if (id == PLUGIN_ID_3) {
            // Gesture support needs the property to be exactly "1".
            String value = BrisatoVR.getSystemProperty("persist.nvr.gesture.support", "0");
            return "1".equals(value);
        } else if (id == PLUGIN_ID_2) {
            return isSupportVoice;
        }
        // Ids other than 1, 2 and 3 are reported as supported.
        return true;
    }

    /**
     * With no ids the loop is skipped and the result is true.
     */
    public boolean isSupportPluginIds(int... ids) {
        for (int sID : ids) {
            if (!isSupportPluginId(sID)) {
                return false;
            }
        }
        return true;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public boolean dataLoaded() {
        return isParsed;
    }


    /**
     * Engine type, key-store flag, voice support and hasInited survive this reset.
     */
    public void destroy() {
        verifyListeners.clear();
        declaredPluginIdsList.clear();
        pluginIdsList.clear();
        verifyStatus = -1;
        isParsed = false;
        BrisatoVR.logDebug("BrisatoPluginManager->destroy");
    }

    public static boolean hasInstance() {
        if (instance != null) return true;
        return false;
    }


    /**
     * A listener added after parsing is answered at once. It takes the same lock as
     * notifyVerifyStatus, so it cannot also be called by a notify pass already running. Callbacks
     * run while the lock is held.
     */
    public void registerVerifyListener(NVRVerifyListener listener) {
        synchronized (verifyListeners) {
            if (!verifyListeners.contains(listener)) {
                verifyListeners.add(listener);
                // result already known: notify the new listener directly
                if (isParsed) {
                    Log.w("ccc", "Has Notify When Register Listener !");
                    if (verifyStatus == 0) {
                        listener.onVerifySuccess();
                    } else {
                        listener.onVerifyFailed(verifyStatus);
                    }
                }
            }
        }
    }

    public void unregisterVerifyListener(NVRVerifyListener listener) {
        synchronized (verifyListeners) {
            if (verifyListeners.contains(listener)) {
                verifyListeners.remove(listener);
            }
        }
    }

    private void notifyVerifyStatus() {
        // Below version 223 no listener is called from here. The immediate callback in
        // registerVerifyListener has no such version check.
        if (BrisatoVR.getSdkVersion() < 223) {
            Log.w("ccc", " notifyVerifyStatus failed, because nvr_v2 sdk version " + BrisatoVR.getSdkVersion() + " < 223 !!!");
            return;
        }
        synchronized (verifyListeners) {
            for (NVRVerifyListener listener : verifyListeners) {
                if (verifyStatus == 0) {
                    listener.onVerifySuccess();
                } else {
                    listener.onVerifyFailed(verifyStatus);
                }
            }
        }
    }


    public int getSixDofPluginId() {
        return PLUGIN_ID_1;
    }

    public int getVoicePluginId() {
        return PLUGIN_ID_2;
    }

    public int getGesturePluginId() {
        return PLUGIN_ID_3;
    }

    /**
     * Before initEngineSDKType has run, engineSDKType is still 0, so the Studio id is returned.
     */
    public int getRecordPluginId() {
        if (engineSDKType == 0) {
            return PLUGIN_ID_4;
        } else {
            return PLUGIN_ID_6;
        }
    }

    /**
     * Uses the same engine-type choice: 5 for Studio, 7 otherwise.
     */
    public int getMarkerPluginId() {
        if (engineSDKType == 0) {
            return PLUGIN_ID_5;
        } else {
            return PLUGIN_ID_7;
        }
    }

    /**
     * Note that the Studio SLAM id is 12 and the Unity id is 11, the reverse of the constant
     * order.
     */
    public int getSLAMPluginId() {
        if (engineSDKType == 0) {
            return PLUGIN_ID_12;
        } else {
            return PLUGIN_ID_11;
        }
    }

    public int getBasisPluginId() {
        return PLUGIN_ID_8;//基础服务 always true
    }

    public int getObjectRecognitionPluginId() {
        if (engineSDKType == 0) {
            return PLUGIN_ID_10;//物体识别(Studio)
        } else {
            return PLUGIN_ID_9;//物体识别(Unity)
        }
    }

}
