/*
 * Singleton that tracks which feature plugins an app declares and which ids a verify service
 * reports, and answers whether a plugin may be used. initEngineSDKType must run first: it picks
 * the engine type, which selects the name-to-id table, detects the voice driver package, and
 * builds a BrisatoKeyStore to fix isProKeyStore. parsePluginIds later copies the verify status and
 * reported ids from BrisatoVRService and notifies registered NVRVerifyListeners. Listeners that
 * register after parsing are called back at once with the stored status. clear() destroys the
 * instance and drops it, so the next getInstance starts fresh.
 */
package com.brisato.lib.vr.verify;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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

public class BrisatoPluginManager {
    /**
     * A name's index in this array selects the entry at the same index in both mapping arrays
     * below.
     */
    public static final String[] PLUGIN_NAME_ARRAY = {"NULL", "6DOF", "VOICE", "GESTURE", "RECORD", "MARKER", "BASIS", "RECOGINIZE", "SLAM"};
    @SuppressWarnings("unused")
    private static final int PLUGIN_ID_1 = 1, PLUGIN_ID_2 = 2, PLUGIN_ID_3 = 3, PLUGIN_ID_4 = 4, PLUGIN_ID_5 = 5, PLUGIN_ID_6 = 6,
            PLUGIN_ID_7 = 7, PLUGIN_ID_8 = 8, PLUGIN_ID_9 = 9, PLUGIN_ID_10 = 10, PLUGIN_ID_11 = 11, PLUGIN_ID_12 = 12, PLUGIN_ID_13 = 13,
            PLUGIN_ID_14 = 14, PLUGIN_ID_15 = 15, PLUGIN_ID_16 = 16, PLUGIN_ID_17 = 17, PLUGIN_ID_18 = 18;

    /**
     * Example: "RECORD" is index 4, which maps to 4 here and to 6 in the Unity table; "BASIS" is
     * index 6, which maps to 8 in both. "NULL" maps to -1, so addDeclaredPluginId ignores it.
     */
    private static int[] pluginIdMappingArr_Studio = {-1, 1, 2, 3, 4, 5, 8, 10, 12};
    private static int[] pluginIdMappingArr_Unity = {-1, 1, 2, 3, 6, 7, 8, 9, 11};

    /**
     * The result depends on engineSDKType at call time. BASIS is declared inside initEngineSDKType
     * before the type is set, which is harmless because it maps to 8 in both tables. Null or
     * unknown names return -1.
     */
    private int getPluginIdByName(String name) {
        int i = 0;
        for (String pluginName : PLUGIN_NAME_ARRAY) {
            if (name != null && name.equals(pluginName)) {
                if (engineSDKType == 0) {
                    return pluginIdMappingArr_Studio[i];
                } else {
                    return pluginIdMappingArr_Unity[i];
                }
            }
            i += 1;
        }
        return -1;
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile BrisatoPluginManager instance;
    private List<Integer> declaredPluginIdsList = new ArrayList<Integer>();
    private List<Integer> pluginIdsList = new ArrayList<Integer>();
    private CopyOnWriteArrayList<NVRVerifyListener> verifyListeners = new CopyOnWriteArrayList<NVRVerifyListener>();
    // engineSDKType: 0 = default engine, 3 = Unity
    private int verifyStatus = -1, isProKeyStore = -1, engineSDKType = 0;
    private boolean isParsed = false, hasInited = false, isSupportVoice = false, isSdkVerifyMode = false;

    private BrisatoPluginManager() {
    }

    /**
     * Setting isProKeyStore to 1 before initEngineSDKType makes that method skip building a
     * BrisatoKeyStore.
     */
    public void enableSdkVerifyMode() {
        isSdkVerifyMode = true;
        isProKeyStore = 1;
        BrisatoVR.logDebug("enableSdkVerifyMode.1");
    }

    public void initEngineSDKType(Activity activity, Context ctx) {
        initEngineSDKType(activity, ctx, false);
    }

    public void initEngineSDKType(Activity activity, Context ctx, boolean forceDefault) {
        // Only the first call has any effect, and later calls are ignored even with forceDefault.
        // destroy does not reset hasInited; only clear does, by discarding the instance.
        if (hasInited) {
            BrisatoVR.logError("initEngineSDKType return, because has inited, " + forceDefault);
            return;
        }
        hasInited = true;
        addDeclaredPluginId("BASIS");
        // At least one of activity or ctx must be non-null. Otherwise pm is null, and the next
        // call throws a NullPointerException, which the catch below does not cover.
        PackageManager pm = activity != null ? activity.getPackageManager() : ctx != null ? ctx.getPackageManager() : null;
        try {
            pm.getPackageInfo("com.brisato.voicedriver", 0);
            isSupportVoice = true;
        } catch (PackageManager.NameNotFoundException e) {
            isSupportVoice = false;
            BrisatoVR.logDebug("Check pkg com.brisato.voicedriver " + e.getMessage());
        }

        // A BrisatoVRActivity is always the default engine. Any other activity is Unity only when
        // its "unityplayer.UnityActivity" meta-data reads as "true". A null activity leaves
        // engineSDKType unchanged.
        if (activity != null && activity instanceof BrisatoVRActivity) {
            engineSDKType = 0;
        } else {
            if (activity != null) {
                Object isUnityActivity = null;
                try {
                    ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                    if (info.metaData == null){
                        isUnityActivity = false;
                    }else {
                        isUnityActivity = info.metaData.get("unityplayer.UnityActivity");
                    }
                } catch (Exception e){
                    Log.e(BrisatoKeyStore.TAG, "initEngineSDKType-init meta data failed ," + e.getLocalizedMessage());
                }
                if (isUnityActivity != null && ("true".equals(String.valueOf(isUnityActivity)))) {
                    engineSDKType = 3;
                } else {
                    engineSDKType = 0;
                }
            }
        }
        // Applied last, so it overrides the Unity detection above.
        if (forceDefault){
            engineSDKType = 0;
        }
        BrisatoVR.initMetaData(ctx);
        if (isProKeyStore == -1) {// not initialized yet
            // The keystore is built from ctx, not activity; a null ctx makes BrisatoKeyStore
            // return early, which yields 0.
            isProKeyStore = new BrisatoKeyStore(ctx).isProKeyStore() ? 1 : 0;
        }
        Log.d(BrisatoKeyStore.TAG, "NPM.edt." + engineSDKType + "." + isProKeyStore);
    }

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

    public static void clear() {
        if (instance != null) {
            instance.destroy();
        }
        instance = null;
    }

    public void addDeclaredPluginId(String pluginName) {
        int pluginId = getPluginIdByName(pluginName);
        if (pluginId < 0) {
            return;
        }
        if (!declaredPluginIdsList.contains(pluginId)) {
            declaredPluginIdsList.add(pluginId);
        }
    }

    /**
     * A list such as [8, 4] becomes "8, 4".
     */
    public String getDeclaredPluginIds() {
        return declaredPluginIdsList.toString().replace("[", "").replace("]", "");
    }

    /**
     * Requires a pro keystore first. The basis id 8 is then accepted even if it is not in the
     * declared list. Verify status is not checked here.
     */
    public boolean isDeclaredPluginId(int pluginId) {
        if (!isProKeyStore()) {
            return false;
        }
        if (declaredPluginIdsList.size() == 0) {
            Log.e(BrisatoKeyStore.TAG, "declaredPluginIdsList is empty ! ");
        }
        if (pluginId == PLUGIN_ID_8) {// basis plugin
            return true;
        }
        return declaredPluginIdsList.contains(pluginId);
    }

    public boolean isProKeyStore() {
        // An unset value is treated the same as 0 and reported as false.
        if (isProKeyStore == -1) {
            Log.e(BrisatoKeyStore.TAG, "isProKeyStore=-1, lost call initEngineSDKType ?");
        }

        if (isProKeyStore == 1) {
            return true;
        }
        return false;
    }

    /**
     * Can only raise isProKeyStore to 1; it never lowers it.
     */
    public void refreshKeyStoreStatus(BrisatoVRService brisatoVRService){
        if (brisatoVRService.isVerifySDKKeyMode()){
            isProKeyStore = 1;
            BrisatoVR.logDebug("refreshKeyStoreStatus.1");
        }
    }

    public void parsePluginIds(BrisatoVRService brisatoVRService) {
        // This local shadows the field until it is copied in on the next line.
        int verifyStatus = brisatoVRService.getVerifyStatus();
        String pluginIdsStr = brisatoVRService.getPluginIds();

        this.verifyStatus = verifyStatus;
        // Held false while the list is rebuilt, so commonCheck rejects all ids during parsing.
        this.isParsed = false;
        pluginIdsList.clear();

        pluginIdsList.add(PLUGIN_ID_8);// basis plugin is always supported

        if (TextUtils.isEmpty(pluginIdsStr)) {// no plugin ids reported
            isParsed = true;
            notifyVerifyStatus();
            Log.d(BrisatoKeyStore.TAG, "ids Support : " + Arrays.toString(pluginIdsList.toArray()));
            return;
        }
        // Empty and "null" entries are skipped, as are entries Integer.valueOf rejects, and
        // duplicates are dropped. "1,,x,1,4" gives [8, 1, 4]. Spaces are not trimmed, so "1, 4"
        // drops " 4".
        String[] pluginIdStrs = pluginIdsStr.split(",");
        for (String idStr : pluginIdStrs) {
            Integer id = null;
            if (!TextUtils.isEmpty(idStr) && !"null".equals(idStr)) {
                try {
                    id = Integer.valueOf(idStr);
                } catch (Exception e) {
                    Log.e(BrisatoKeyStore.TAG, "Integer.valueOf failed, " + idStr + "." + e.getLocalizedMessage());
                }
            } else {
                Log.e(BrisatoKeyStore.TAG, "Exp_parsePluginIds error : " + idStr);
                continue;
            }

            if (id == null) {
                Log.e(BrisatoKeyStore.TAG, "parsePluginIds error : " + idStr);
            } else {
                if (!pluginIdsList.contains(id)) {
                    pluginIdsList.add(id);
                }
            }
        }

        isParsed = true;
        notifyVerifyStatus();

        Log.d(BrisatoKeyStore.TAG, verifyStatus + ".S:" + Arrays.toString(pluginIdsList.toArray()) + ".D:" + Arrays.toString(declaredPluginIdsList.toArray()));
    }

    /**
     * Checks run in this order: pro keystore, parsed state, verify status 0, and membership in the
     * declared list. Unlike isDeclaredPluginId, this check gives id 8 no special case and does not
     * consult the reported pluginIdsList.
     */
    private boolean commonCheck(int pluginId) {
        if (!isProKeyStore()) {
            return false;
        }
        if (!isParsed) {
            return false;
        }
        if (verifyStatus != 0) {
            Log.e(BrisatoKeyStore.TAG, "commonCheck failed, because verify failed status is " + verifyStatus + ", pluginId = " + pluginId);
            return false;
        }
        if (!declaredPluginIdsList.contains(pluginId)) {
            return false;
        }
        return true;
    }

    /**
     * Ids 1 and 3 need their system property to equal "1", and id 2 uses the voice-driver check
     * from initEngineSDKType. Every other id, including unknown ones, returns true.
     */
    public boolean isSupportPluginId(int pluginId) {
        if (pluginId == 1) {// 6DOF,
            String is6dofSupport = BrisatoVR.getSystemProperty("nvr.sixdof.support", "0");
            return "1".equals(is6dofSupport);
        } else if (pluginId == 3) {// GESTURE,
            String isGestureSupport = BrisatoVR.getSystemProperty("persist.nvr.gesture.support", "0");
            return "1".equals(isGestureSupport);
        } else if (pluginId == 2) {
            return isSupportVoice;
        }
        return true;
    }

    /**
     * Returns true for an empty argument list.
     */
    public boolean isSupportPluginIds(int...pluginIds) {
        for (int pluginId : pluginIds) {
            if (!isSupportPluginId(pluginId)) {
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
     * engineSDKType, isProKeyStore and hasInited survive this call; only clear discards them,
     * together with the instance.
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
        return instance != null;
    }

    public void registerVerifyListener(NVRVerifyListener listener) {
        synchronized (verifyListeners) {
            if (!verifyListeners.contains(listener)) {
                verifyListeners.add(listener);
                // Parsing already finished, so the new listener is told the stored result
                // immediately, inside the lock. This happens whatever the SDK version.
                if (isParsed) {// status was already notified before registration
                    Log.w(BrisatoKeyStore.TAG, "Has Notify When Register Listener !");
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
        // Below version 223 no listener is called, yet isParsed is already true. Listeners that
        // register later still get the immediate callback in registerVerifyListener.
        if (BrisatoVR.getSdkVersion() < 223) {
            Log.w(BrisatoKeyStore.TAG, " notifyVerifyStatus failed, because nvr_v2 sdk version "
                    + BrisatoVR.getSdkVersion() + " < 223 !!!");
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

    public int getRecordPluginId() {
        // Matches the RECORD entries of the mapping tables: 4 for the default engine and 6 for
        // Unity.
        if (engineSDKType == 0) {
            return PLUGIN_ID_4;
        } else {
            return PLUGIN_ID_6;
        }
    }

    public int getMarkerPluginId() {
        // Matches the MARKER entries: 5 for the default engine and 7 for Unity.
        if (engineSDKType == 0) {
            return PLUGIN_ID_5;
        } else {
            return PLUGIN_ID_7;
        }
    }

    public int getSLAMPluginId() {
        // Matches the SLAM entries: 12 for the default engine and 11 for Unity.
        if (engineSDKType == 0) {
            return PLUGIN_ID_12;
        } else {
            return PLUGIN_ID_11;
        }
    }

    public int getBasisPluginId() {
        return PLUGIN_ID_8;
    }

    public int getObjectRecognitionPluginId() {
        // Matches the RECOGINIZE entries: 10 for the default engine and 9 for Unity.
        if (engineSDKType == 0) {
            return PLUGIN_ID_10;
        } else {
            return PLUGIN_ID_9;
        }
    }
}
