/*
 * An Activity base class that, in onCreate, reads the "nibiruvr" system service's parameters into
 * the shared NvrAuth fields: whether Cardboard mode is forced and which tracker type is used.
 * Unless Cardboard mode is forced, it also attaches the single GL service that
 * BrisatoVR.getBrisatoVRService keeps. Once setNVRView has installed a view, nearly every public
 * method forwards to that view first, then to the service held here, and otherwise returns a fixed
 * fallback such as false, null, -1, 1 or an empty array. Pause and resume are passed on to the
 * view in the order of the activity lifecycle.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.IBrisatoVRManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.brisato.lib.vr.listener.NVRTrackerListener;

/**
 * BrisatoActivity is a class that can receive BrisatoVRView.
 */
public class BrisatoVRActivity extends Activity {

    public enum TrackerType {
        ORIGIN, // 浮精追踪器
        NVR // 尼比鲁追踪器
    }

    public static final String TAG = "BrisatoVRActivity";

    private BrisatoVRView nvrView;
    private BrisatoVRService nvrService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate and before setNVRView can call setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        String nvrPkg = intent == null ? null : intent.getStringExtra("brisato_pkg");
        // isMobileEnv returns false in this class, so nvrChecking is false here unless a subclass
        // overrides isMobileEnv. It is set before super.onCreate.
        NvrAuth.nvrChecking = isMobileEnv() && nvrPkg != null && nvrPkg.contains("brisato");
        super.onCreate(savedInstanceState);

        IBrisatoVRManager service = (IBrisatoVRManager) getSystemService("nibiruvr");
        // Without the system service, only activityMode is set. nvrForced keeps whatever value it
        // already had.
        if (service == null) {
            Log.d(TAG, "getSystemService is null !!!");
            NvrAuth.activityMode = TrackerType.ORIGIN;
        } else {
            String cardboardConfig = service.getParameters(
                    "current_nvr_sensor_tracker");
            String sdkLevel = service.getParameters("nvr.sdk.level");
            // Only the exact level "1" forces Cardboard mode. A null or any other value selects
            // DTR mode.
            if (sdkLevel != null && TextUtils.equals(sdkLevel, "1")) {
                Log.d(TAG, "use cardboard sdk mode");
                NvrAuth.nvrForced = true;
            } else {
                Log.d(TAG, "use dtr sdk mode");
                NvrAuth.nvrForced = false;
            }

            // Only the exact value "1" selects the NVR tracker. Null or any other value falls back
            // to ORIGIN.
            if (cardboardConfig != null && TextUtils.equals(cardboardConfig,
                    "1")) {
                Log.d(TAG, "allow nvr tracker working");
                NvrAuth.activityMode = TrackerType.NVR;
            } else {
                Log.d("test", "not support nvr tracker");
                NvrAuth.activityMode = TrackerType.ORIGIN;
            }
        }

        // In forced mode no service is fetched, so nvrService stays null and the forwarding
        // methods below fall through to their defaults, except setUseVREngine. getBrisatoVRService
        // returns the one static instance, creating it on first use, and setActivity rebinds it to
        // this activity.
        if (!NvrAuth.nvrForced) {
            nvrService = BrisatoVR.getBrisatoVRService(this);
            nvrService.setActivity(this);
        }
    }

    @Override
    public void onPause() {
        // The view is paused before super.onPause, and on resume it is restarted only after
        // super.onResume, so the view's active span sits inside the activity's.
        if (nvrView != null) {
            nvrView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nvrView != null) {
            nvrView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void setNVRView(BrisatoVRView v) {
        // The view is stored first, so later calls prefer it over nvrService. The service is
        // rebound to this activity again before the view becomes the content.
        nvrView = v;
        if (nvrService != null) {
            nvrService.setActivity(this);
        }
        setContentView(v);
    }

    public BrisatoVRView getBrisatoVRView() {
        return nvrView;
    }

    public BrisatoVRService getBrisatoVRService() {
        // The view's own service takes precedence over the one fetched in onCreate.
        if (nvrView != null) {
            return nvrView.getBrisatoVRService();
        }
        return nvrService;
    }

    public int getInputKey(int nvrKey) {
        // Without a view this returns -1, the same value as BrisatoVR.NVR_KEY_NONE.
        return nvrView != null ? nvrView.getInputKey(nvrKey) : -1;
    }

    public void setSystemVRMode(int flag) {
        if (nvrView != null) {
            nvrView.setSystemVRMode(flag);
        }
    }

    public void switchSystemVRMode() {
        if (nvrView != null) {
            nvrView.switchSystemVRMode();
        }
    }

    public void regHandleNKey(int nkey) {
        if (nvrView != null) {
            nvrView.regHandleNKey(nkey);
        } else {
            // Without a view the request is dropped and only logged; it is not queued for a later
            // setNVRView.
            Log.e("ccc", "regHandleNKey failed, mView is null ," + nkey);
        }
    }

    public void setGameMode(boolean flag) {
        if (nvrView != null) {
            nvrView.setGameMode(flag);
        }
    }
    
// highQuality 1, lowQaulity 2, auto default
    public void setDisplayQuality(int highQuality) {
        if (nvrView != null) {
            nvrView.setDisplayQuality(highQuality);
        }
    }
    
    public void lockTrackerToFront() {
        if (nvrView != null) {
            nvrView.lockTrackerToFront();
        }
    }

    public Gaze getGaze() {
        return nvrView != null ? nvrView.getGaze() : null;
    }

    public boolean showGaze() {
        return nvrView != null ? nvrView.showGaze() : false;
    }

    public void hideGaze() {
        if (nvrView != null) {
            nvrView.hideGaze();
        }
    }

    public IBrisatoVRManager getNVRManagerService() {

        // Resolution order is the view's service, then the service from onCreate, then null. Each
        // helper below calls this again for every use.
        if (nvrView != null && nvrView.getBrisatoVRService() != null) {
            return nvrView.getBrisatoVRService().getBrisatoVRManager();
        }
        if (nvrService != null) {
            return nvrService.getBrisatoVRManager();
        }
        return null;
    }

    /**
     * 判断畸变是否打开
     */
    public boolean isDistortionEnable() {
        if (getNVRManagerService() == null)
            return false;
        return getNVRManagerService().isEnableDistortion();
    }

    /**
     * 获取平台ID
     */
    public String getChannelCode() {
        if (getNVRManagerService() == null)
            return null;
        return getNVRManagerService().getChannelCode();
    }

    /**
     * 获取商店ASO渠道号
     */
    public String getStoreChannel() {
        if (getNVRManagerService() == null)
            return null;
        return getNVRManagerService().getParameters("current_nvr_store_channel");
    }

    /**
     * 判断应用商店是否来至于海外
     */
    public boolean isStoreOversea() {
        if (getNVRManagerService() == null)
            return false;
        // Boolean.valueOf is true only for "true" in any letter case. A missing parameter (null)
        // or any other text gives false.
        return Boolean.valueOf(getNVRManagerService().getParameters("current_nvr_store_oversea"));
    }

    public boolean setHwcComposePolicy(int policy) {
        if (getNVRManagerService() == null)
            return false;
        // True means only that the parameter was handed to the manager. False is returned only
        // when there is no manager.
        getNVRManagerService().setParameters("current_nvr_hwccompose_policy", String.valueOf(policy));
        return true;
    }

    public float[] getNVRConfigArray() {
        return nvrView != null ? nvrView.getNVRConfigArray() : (new float[0]);
    }

    public int getAPILevel() {
        // Without a view the API level reported is 1.
        return nvrView == null ? 1 : nvrView.getAPILevel();
    }

    public void setEnableFPS(boolean flag) {
        if (nvrView != null) {
            nvrView.setEnableFPS(flag);
            return;
        }
        if (nvrService != null) {
            nvrService.setEnableFPS(flag);
        }
    }

    public boolean isSupportMultiView() {
        if (nvrView != null) {
            return nvrView.isSupportMultiView();
        }
        if (nvrService != null) {
            return nvrService.isSupportMultiView();
        }
        return false;
    }

    public boolean isSupportMultiView2() {
        if (nvrView != null) {
            return nvrView.isSupportMultiView2();
        }
        if (nvrService != null) {
            return nvrService.isSupportMultiView2();
        }
        return false;
    }

    public boolean isSupportDTR() {
        if (nvrView != null) {
            return nvrView.isSupportDTR();
        }
        if (nvrService != null) {
            return nvrService.isSupportDTR();
        }
        return false;
    }

    public void setEnableDirectRender(boolean flag) {
        if (nvrView != null) {
            nvrView.setEnableDirectRender(flag);
            return;
        }
        if (nvrService != null) {
            nvrService.setEnableDirectRender(flag);
        }
    }

    public boolean isEnableDirectRender() {
        if (nvrView != null) {
            return nvrView.isEnableDirectRender();
        }
        if (nvrService != null) {
            return nvrService.isEnableDirectRender();
        }
        return false;
    }

    public boolean isSupportDirectRender() {
        if (nvrView != null) {
            return nvrView.isSupportDirectRender();
        }
        if (nvrService != null) {
            return nvrService.isSupportDirectRender();
        }
        return false;
    }

    public void interceptTrackerReset(boolean flag) {
        if (nvrView != null) {
            nvrView.interceptTrackerReset(flag);
            return;
        }
        if (nvrService != null) {
            // With no view, the flag chooses between two service calls: true intercepts tracker
            // resets and false resumes them.
            if (flag) {
                nvrService.interceptTrackerResetRev();
            } else {
                nvrService.resumeTrackerResetRev();
            }
        }
    }

    public void setNVRTrackerListener(NVRTrackerListener listener) {
        if (nvrView != null) {
            nvrView.setNVRTrackerListener(listener);
            return;
        }
        if (nvrService != null) {
            nvrService.setNVRTrackerListener(listener);
        }
    }

    public boolean startIntent(String pkgName) {
        if (nvrView != null) {
            return nvrView.startIntent(pkgName);
        }
        if (nvrService != null) {
            return nvrService.startIntent(pkgName);
        }
        return false;
    }

    public boolean startIntent(Intent intent) {
        if (nvrView != null) {
            return nvrView.startIntent(intent);
        }
        if (nvrService != null) {
            return nvrService.startIntent(intent);
        }
        return false;
    }

    public boolean isMobileEnv() {
        return false;
    }

    /**
     * 设置Cardboard追踪器的使用
     */
    public void setUseVREngine(boolean useNVR) {
        if (nvrView != null) {
            nvrView.setUseVREngine(useNVR);
            return;
        }
        if (nvrService != null) {
            nvrService.setUseVREngine(useNVR);
        } else if (NvrAuth.nvrForced) {
            NvrAuth.nvrVerified = useNVR;
        }
    }

    /**
     * 获取Cardboard下追踪器的类型
     */
    public TrackerType getCardboardTrackerType() {
        // Returns the type chosen in onCreate; it is ORIGIN whenever the system service is missing
        // or its tracker parameter is not "1".
        return NvrAuth.activityMode;
    }
}
