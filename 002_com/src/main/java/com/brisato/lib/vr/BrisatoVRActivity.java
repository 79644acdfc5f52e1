/*
 * Runs an Android Activity that hosts a VR view and passes lifecycle stages, key input, permission
 * requests and volume events to a BrisatoVRService and the BrisatoVRView given through setNVRView.
 * onCreate gets the service (unless useCardboardSdk is set), registers app-wide lifecycle
 * callbacks that forward numbered stage codes, and registers an event-manager listener. onResume
 * and onPause switch VR mode and that listener's registration. Many public methods go to the view
 * when one is set, fall back to the service, and return a default such as false, null, -1 or 1
 * when neither exists. The event listener turns events into Runnables posted on the UI thread that
 * change music volume or request permissions, and permission results come back as a broadcast
 * event.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.Application;
import android.app.IBrisatoVRManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.sensor.SensorController;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.service.BrisatoOSService;
import com.brisato.service.BrisatoService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

public class BrisatoVRActivity extends Activity {
    public static final String TAG = "ccc";
    /**
     * Set only by setNVRView and null until then; most delegating methods check it first.
     */
    private BrisatoVRView view;
    /**
     * Stays null when useCardboardSdk is set at onCreate; otherwise it is the fallback target
     * whenever view is null.
     */
    private BrisatoVRService service;
    /**
     * Set from BrisatoService.isBrisatoOS in onCreate; it decides whether enableVrSetting runs
     * there and whether onResume unpauses SensorController.
     */
    private boolean isBrisatoOS = false;
    /**
     * Static, so it counts onCreate calls of every instance in this process; it is used only in
     * the debug log.
     */
    private static int instanceCount = 0;
    /**
     * Set by finish(); onPause checks it together with isFinishing() before destroying rendering.
     */
    private boolean finishing;
    /**
     * Registered on the Application, so it fires for every activity of the app, not just this one,
     * from onCreate until onDestroy removes it. Each callback sends a stage code under key 63, 1
     * for created through 7 for destroyed in lifecycle order. Only the view's service is used:
     * with no view, or a view without a service, the callback just logs a warning and the field
     * service is not tried.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            int code = 1;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(63, code);
            } else {
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !" + code);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            int code = 2;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(63, code);
            } else {
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !" + code);
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {
            int code = 3;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(63, code);
            } else {
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !" + code);
            }

        }

        @Override
        public void onActivityPaused(Activity activity) {
            int code = 4;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(63, code);
            } else {
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !" + code);
            }

        }

        @Override
        public void onActivityStopped(Activity activity) {
            int code = 5;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(63, code);
            } else {
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !" + code);
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            int code = 6;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(63, code);
            } else {
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !" + code);
            }

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            int code = 7;
            if (view != null && view.getBrisatoVRService() != null) {
                view.getBrisatoVRService().setIntKeyValue(63, code);
            } else {
                Log.w(TAG, "notifyJniActivityLife failed, view or service is null !" + code);
            }

        }
    };

    /**
     * Handles volume down, volume up and permission-request events; see VrEventListener.
     */
    private BrisatoEventListener eventListener = new VrEventListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        instanceCount++;
        BrisatoVR.logDebug("BrisatoActivityInstanceRef=" + instanceCount + ",TaskId=" + getTaskId() + ",Pid=" + android.os.Process.myPid() + ", " + this.toString());
        BrisatoVR.clearBeforeInit();
        String brisato_pkg = getIntent() == null ? null : getIntent().getStringExtra("brisato_pkg");
        // True only when a subclass makes isMobileEnv() return true and the launch intent carries
        // a "brisato_pkg" extra containing one of the two markers. A missing intent or extra gives
        // false.
        AppCheckHelper.isBrisatoSystem = isMobileEnv() && brisato_pkg != null && (brisato_pkg.contains("brisato") || brisato_pkg.contains("rchztech"));
        super.onCreate(savedInstanceState);
        isBrisatoOS = BrisatoService.isBrisatoOS(this);
        BrisatoPluginManager.getInstance().initEngineSDKType(this, this);
        // Paired with the unregister call in onDestroy; without it the callbacks would outlive
        // this activity.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // With useCardboardSdk set, service stays null and everything below depends on the view
        // alone until setNVRView is called.
        if (!AppCheckHelper.useCardboardSdk) {
            // The service gets this activity now and again in setNVRView, so it points at this
            // instance whether or not a view is ever set.
            service = BrisatoVR.getBrisatoVRService(this);
            service.setActivity(this);
            service.setIntKeyValue(13, 4);
        }
        // enableVrSetting runs only when isBrisatoOS was found true above.
        if (isBrisatoOS)
            BrisatoVR.enableVrSetting(this);
        BrisatoVR.logDebug("BrisatoVRActivity.onCreate." + getTaskId());
        // Registered here and again in onResume; onPause removes it, so volume and permission
        // events are handled only while not paused.
        BrisatoEventManager.getInstance().registerEventListener(eventListener);
    }

    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    @Override
    public void onPause() {
        //清除NibiruSDK.log日志代码
        try {
            // Deletes files in BrisatoSDK.Log under external storage whose last change is more
            // than 1000*60*60*24*7 = 604,800,000 ms old, a value that fits in an int. A file
            // changed 8 days ago is 691,200,000 ms old and is deleted. Any exception is logged and
            // the rest of onPause still runs.
            String absolutePath=Environment.getExternalStorageDirectory().getPath()+"/BrisatoSDK.Log";
            File dir=new File(absolutePath);
            if(dir.exists()){
                for(File file:dir.listFiles()){
                    long l=file.lastModified();
                    long timeNow = System.currentTimeMillis();
                    // 删除超过7天的日志
                    if(timeNow - l > (1000 * 60 * 60 * 24 * 7)){
                        file.delete();
                    }
                }
            }
        }catch (Exception e){
            BrisatoVR.logError("Clear BrisatoSDK.Log failed, "+e.getLocalizedMessage());
        }

        // Rendering is destroyed only when the activity is really finishing, and before
        // view.onPause; a plain pause keeps the renderer for onResume.
        if ((finishing || isFinishing()) && null != view) {
            view.renderDestroy();
        }
        if (view != null) {
            view.onPause();
        }
        BrisatoEventManager.getInstance().unregisterEventListener(eventListener);
        super.onPause();
        // Turned off after super.onPause and turned back on in onResume.
        BrisatoVR.setVrMode(this, false);
        BrisatoVR.logDebug("BrisatoVRActivity.onPause." + getTaskId());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (view != null) {
            view.onResume();
        }
        BrisatoEventManager.getInstance().registerEventListener(eventListener);
        // VR mode is switched on only after the view has resumed.
        BrisatoVR.setVrMode(this, true);
        // Sensor tracking is resumed here only when not running on Brisato OS.
        if (!isBrisatoOS) {
            SensorController.getInstance().setPaused(false);
        }
        BrisatoVR.logDebug("BrisatoVRActivity.onResume." + getTaskId());
    }

    @Override
    protected void onStart() {
        super.onStart();
        BrisatoVR.logDebug("BrisatoVRActivity.onStart." + getTaskId());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        BrisatoVR.logDebug("BrisatoVRActivity.onRestart." + getTaskId());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BrisatoVR.logDebug("BrisatoVRActivity.onStop." + getTaskId());
    }

    @Override
    protected void onDestroy() {
        BrisatoVR.logDebug("onDestroy start");
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        BrisatoVR.logDebug("BrisatoVRActivity.onDestroy." + getTaskId());
        // The base method returns false, so this branch runs only in subclasses that override
        // isKillProcessWhenDestroyed.
        if (isKillProcessWhenDestroyed()) {
            if (null != view) {
                view.onRequestKillProcess(true);
            }
        }
    }

    /**
     * After this call the view wins over the service in every delegating method, and
     * getBrisatoVRService returns the view's service.
     */
    public void setNVRView(BrisatoVRView view) {
        this.view = view;
        if (null != service) {
            service.setActivity(this);
        }
        setContentView(view);
    }

    public BrisatoVRView getBrisatoVRView() {
        return this.view;
    }

    /**
     * 获取 BrisatoVRService 对象
     *
     * @return BrisatoVRService 对象
     */
    public BrisatoVRService getBrisatoVRService() {
        // With a view set, the view's service is returned even if it is null; the field service is
        // used only when there is no view. getNVRManagerService instead checks both.
        if (null != view) {
            return view.getBrisatoVRService();
        } else {
            return service;
        }
    }

    /**
     *
     * @param keycode
     *            Brisato Android Key 定义在{@link KeyEvent}
     * @return 输入的key code
     */
    public int getInputKey(int keycode) {
        // -1 means no view is set.
        return view != null ? view.getInputKey(keycode) : -1;
    }

    public void setSystemVRMode(int mode) {
        if (null != view) {
            view.setSystemVRMode(mode);
        }
    }

    public void switchSystemVRMode() {
        if (null != view) {
            view.switchSystemVRMode();
        }
    }

    /**
     * Unlike its sibling setters, this one logs an error when there is no view.
     */
    public void regHandleNKey(int keycode) {
        if (null != view) {
            view.regHandleNKey(keycode);
        } else {
            Log.e(TAG, "regHandleNKey failed, mView is null ," + keycode);
        }
    }

    public void setGameMode(boolean enable) {
        if (null != view) {
            view.setGameMode(enable);
        }
    }

    /**
     * 设置画面质量。
     */
    public void setDisplayQuality(int qualityType) {
        if (null != view) {
            view.setDisplayQuality(qualityType);
        }
    }

    public void lockTrackerToFront() {
        if (null != view) {
            view.lockTrackerToFront();
        }
    }

    /**
     * null when no view is set.
     */
    public Gaze getGaze() {
        if (null != view) {
            return view.getGaze();
        }else {
            return null;
        }
    }

    /**
     * 显示手瞄。
     *
     * @return 是否成功显示手瞄
     */
    public boolean showGaze() {
        if (null != view) {
            return view.showGaze();
        }else {
            return false;
        }
    }

    /**
     * 隐藏手瞄。<br>
     */
    public void hideGaze() {
        if (null != view){
            view.hideGaze();
        }
    }

    /**
     * 获取NibiruVRManager
     * @return BrisatoVRManager
     */
    public IBrisatoVRManager getNVRManagerService(){
        // Tries the view's service first and falls back to the field service only if that one is
        // missing, so a view without a service still finds a manager.
        if (null != view && null != view.getBrisatoVRService()) {
            return view.getBrisatoVRService().getBrisatoVRManager();
        }
        else if (null !=service){
            return service.getBrisatoVRManager();
        }
        return null;
    }

    /**
     * 获取是否enable distortion
     */
    public boolean isDistortionEnable(){
        // The getters below each resolve the manager once for the null check and again for the
        // call.
        if(null == getNVRManagerService()){
            return false;
        }
        return getNVRManagerService().isEnableDistortion();
    }

    /**
     * 获取渠道名称
     */
    public String getChannelCode(){
        if(null == getNVRManagerService()){
            return null;
        }
        return getNVRManagerService().getChannelCode();
    }

    /**
     * 获取子渠道名称
     */
    public String getStoreChannel(){
        if(null == getNVRManagerService()){
            return null;
        }
        return getNVRManagerService().getParameters("current_nvr_store_channel");
    }

    /**
     * 商店渠道是否为海外
     */
    public boolean isStoreOversea(){
        if(null == getNVRManagerService()){
            return false;
        }
        // Boolean.valueOf returns true only for "true" in any letter case; null or any other text
        // gives false.
        return Boolean.valueOf(getNVRManagerService().getParameters("current_nvr_store_oversea"));
    }

    /**
     * @return    设置是否成功
     */
    public boolean setHwcComposePolicy(int composePolicy){
        if(null == getNVRManagerService()){
            return false;
        }
        // Returning true means only that a manager was found.
        getNVRManagerService().setParameters("current_nvr_hwccompose_policy",String.valueOf(composePolicy));
        return true;
    }

    public float[] getNVRConfigArray() {
        // An empty array, not null, when no view is set.
        if(view != null)
            return view.getNVRConfigArray();
        else
            return new float[0];
    }

    /**
     * 获取硬件级别(vr支持级别)
     */
    public int getAPILevel() {
        // 1 is the level reported when no view is set.
        return view == null? 1:view.getAPILevel();
    }

    /**
     * 是否绘制帧率在屏幕上
     * @param enable true:开启帧率 false:关闭
     */
    public void setEnableFPS(boolean enable){
        // Same order as the other setters: view first, then service, and nothing happens when
        // neither exists.
        if(null != view){
            view.setEnableFPS(enable);
        }else if(null != service){
            service.setEnableFPS(enable);
        }
    }

    public boolean isSupportMultiView(){
        if(null != view){
            return view.isSupportMultiView();
        }else if(null != service){
            return service.isSupportMultiView();
        }
        return false;
    }

    public boolean isSupportMultiView2(){
        if(null != view){
            return view.isSupportMultiView2();
        }else if(null != service){
            return service.isSupportMultiView2();
        }
        return false;
    }

    public boolean isSupportDTR(){
        if(null != view){
            return view.isSupportDTR();
        }else if(null != service){
            return service.isSupportDTR();
        }
        return false;
    }

    /**
     * 是否开启直接渲染
     */
    public void setEnableDirectRender(boolean isEnable){
        if(null != view){
            view.setEnableDirectRender(isEnable);
        }else if(null != service){
            service.setEnableDirectRender(isEnable);
        }
    }

    public boolean isEnableDirectRender() {
        if(null != view){
            return view.isEnableDirectRender();
        }else if(null != service){
            return service.isEnableDirectRender();
        }
        return false;
    }

    public boolean isSupportDirectRender(){
        if(null != view){
            return view.isSupportDirectRender();
        }else if(null != service){
            return service.isSupportDirectRender();
        }
        return false;
    }

    /**
     * 拦截reset事件\恢复reset事件
     * @param intercept true 拦截\false 恢复
     */

    public void interceptTrackerReset(boolean intercept){
        if(null != view){
            view.interceptTrackerReset(intercept);
        }else if(null != service){
            // The service has separate methods to intercept and to resume resets, while the view
            // takes the boolean.
            if(intercept){
                service.interceptTrackerResetRev();
            }else{
                service.resumeTrackerResetRev();
            }
        }
    }
    public void setNVRTrackerListener(NVRTrackerListener listener){
        if(null != view){
            view.setNVRTrackerListener(listener);
        }else if(null != service){
            service.setNVRTrackerListener(listener);
        }
    }

    /**
     * Start an app
     *
     * @param appName App name
     * @return true if start successfully, false otherwise
     */
    public boolean startIntent(String appName){
        if(null != view){
            return view.startIntent(appName);
        }else if(null != service){
            return service.startIntent(appName);
        }
        return false;
    }

    public boolean startIntent(Intent intent){
        if(null != view){
            return view.startIntent(intent);
        }else if(null != service){
            return service.startIntent(intent);
        }
        return false;
    }

    public void setUseVREngine(boolean useVREngine){
        if(null != view){
            view.setUseVREngine(useVREngine);
        }else if(null != service){
            service.setUseVREngine(useVREngine);
        }else {
            // 视图和服务均未创建时，记录到全局标志中
            if (AppCheckHelper.useCardboardSdk) {
                AppCheckHelper.useVREngine = useVREngine;
            }
        }
    }

    /**
     * 子类可重写；返回true时在onCreate中检查启动来源包名
     */
    public boolean isMobileEnv() {
        // Because the base returns false, AppCheckHelper.isBrisatoSystem stays false unless a
        // subclass overrides this.
        return false;
    }

    /**
     * 当前的陀螺仪设置
     */
    public TRACKER getCardboardTrackerType(){
        // Reads the shared AppCheckHelper value, not state of this activity.
        return AppCheckHelper.trackerType;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int actionCode = event.getAction();
        // Packs action and key code into one int: ACTION_DOWN is 0 and ACTION_UP is 1, so
        // KEYCODE_VOLUME_UP (24) gives 24 on press and 1024 on release. Key codes stay below 1000,
        // so value / 1000 gives the action back and value % 1000 the key.
        int value = actionCode * 1000 + keyCode;
        if (null != getBrisatoVRService()) {
            // The service gets every key event before normal dispatch, whether or not a view later
            // consumes it.
            getBrisatoVRService().setIntKeyValue(42, value);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Takes the package's first signing certificate, pulls out its public-key modulus text with
     * getPublicKeyModulus, and returns md5 of that text as 32 lowercase hex characters. It returns
     * null for a null context, when the modulus is null, or when any step throws, such as a failed
     * package lookup.
     */
    protected String getChecker(Context context) {
        if (context == null) {
            return null;
        }

        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            Signature cert = signatures[0];

            byte[] publicKeyBytes = cert.toByteArray();
            String modulus = getPublicKeyModulus(publicKeyBytes);
            String key = md5(modulus);

            return key;
        } catch (Exception e) {
            NVRLog.e(e.toString());
            return null;
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each digest byte as two
     * lowercase hex digits. Byte -1 becomes 255 and prints "ff"; byte 5 is padded to "05". Null
     * input gives null, and a missing MD5 provider gives the string "-1".
     */
    private static String md5(String sourceStr) {
        if (sourceStr == null) {
            return null;
        }
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sourceStr.getBytes());
            byte[] b = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            result = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            NVRLog.e(e.toString());
            e.printStackTrace();
            return "-1";
        }
        return result;
    }

    /**
     * Parses the bytes as an X.509 certificate and works on the text of its public key's
     * toString(). When that text contains "modulus", the part after the first occurrence is taken,
     * literal backslash-n pairs are removed, the first character is dropped, the text is cut at
     * the next "public", and commas and outer whitespace are stripped. Otherwise the whole text is
     * returned. A CertificateException gives null.
     */
    private static String getPublicKeyModulus(byte[] publicKeyBytes) {
        if (publicKeyBytes == null) {
            return null;
        }

        String result = null;
        ByteArrayInputStream bais = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory
                    .getInstance("X.509");
            bais = new ByteArrayInputStream(publicKeyBytes);
            X509Certificate cert = (X509Certificate) certificateFactory
                    .generateCertificate(bais);
            String Modulus = cert.getPublicKey().toString();
            result = Modulus;
            // For text "...modulus: abc,\n public exponent: 3", the part after "modulus" loses its
            // leading ':', is cut before "public" to " abc,\n ", and ends as "abc" after comma
            // removal and trim.
            String[] Modulus_ = Modulus.split("modulus");
            if (Modulus_.length > 1) {
                Modulus_ = Modulus_[1].replace("\\n", "").substring(1)
                        .trim().split("public");
                result = Modulus_[0].replace("\\n", "").replace(",", "")
                        .trim();
            }
        } catch (CertificateException e) {
            e.printStackTrace();
            NVRLog.e(e.toString());
        } finally {

            // The stream is closed on both the success and the exception path, and a close failure
            // is only printed.
            try {
                if (bais != null)
                    bais.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 以此函数来接收Activity执行result，并转发给NibiruOSService
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result reaches BrisatoOSService only when one is available. Otherwise only the
        // default handling runs.
        BrisatoOSService os_service = (BrisatoOSService) BrisatoService.getBrisatoService(BrisatoService.TYPE.OS, this);
        if (null != os_service) {
            os_service.notifyActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this activity's window only.
     */
    public void setIsKeepScreenOn(boolean isKeepScreenOn) {
        if(isKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BrisatoVR.logDebug("onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_COMPLETE is logged as an error; every level is logged at debug.
        if(ComponentCallbacks2.TRIM_MEMORY_COMPLETE == level){
            BrisatoVR.logError("the process is nearing the end of the background LRU list, and if more memory isn't found soon it will be killed.");
        }
        BrisatoVR.logDebug("onTrimMemory:" + level);
    }

    /**
     * Also used by PermissionRequestTask, both for real requests and for the results it builds
     * below API 23.
     */
    static int permissionRequestCode = 100;
    /**
     * Any result with permissionRequestCode broadcasts a "cc_prst" event with no data, whatever
     * was granted, so listeners must check permissions themselves. Other request codes are only
     * logged and passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        BrisatoVR.logDebug("onRequestPermissionsResult:" + requestCode + ","
                + Arrays.toString(permissions) + "," + Arrays.toString(grantResults));
        if (requestCode == permissionRequestCode) {
            BrisatoEventManager.getInstance().dispatchEvent(new BrisatoEvent("cc_prst"));
        }

        // super.onRequestPermissionsResult exists only from API 23. Below that, this method is
        // reached only by the direct call in PermissionRequestTask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BrisatoVR.logDebug("onWindowFocusChanged." + hasFocus);
    }
    /**
     * Does nothing when no view is set.
     */
    public void onRequestKillProcess(boolean immediately) {
        if (null != view) {
            view.onRequestKillProcess(immediately);
        }
    }

    public boolean isKillProcessWhenDestroyed() {
        return false;
    }

    /**
     * Posted to the UI thread by VrEventListener for an "e_rps" event, and makes every platform
     * call through that listener's host activity.
     */
    static final class PermissionRequestTask implements Runnable {
        private VrEventListener outer;
        private String[] names;

        PermissionRequestTask(VrEventListener outer, String[] names) {
            this.outer = outer;
            this.names = names;
        }


        @Override
        public final void run() {
            // From API 23, only permissions not yet granted are requested. If all are granted,
            // nothing is requested, no result callback follows, and no "cc_prst" event is sent.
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
                // Below API 23, permissions are granted at install time, so the current check
                // results are passed straight to onRequestPermissionsResult and produce the same
                // "cc_prst" event.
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

    /**
     * Listens for the three types in eventTypes. handleEvent runs on the dispatching thread and
     * posts each task with runOnUiThread; types it does not know fall through the switch and are
     * ignored.
     */
    static final class VrEventListener implements BrisatoEventListener {
        /**
         * The tasks reach the activity through this reference.
         */
        final BrisatoVRActivity host;
        private String[] eventTypes;

        VrEventListener(BrisatoVRActivity host) {
            this.host = host;
            // Must match the cases in handleEvent: "e_vd" lowers volume, "e_vp" raises it, and
            // "e_rps" requests permissions.
            eventTypes = new String[]{
                    "e_vd",
                    "e_vp",
                    "e_rps"};
        }

        @Override
        public void handleEvent(BrisatoEvent event) {
            BrisatoVR.logDebug("handleEvent_" + event.getEventType());
            switch (event.getEventType()) {
                case "e_vd":
                    this.host.runOnUiThread(new VolumeDownTask(this.host));
                    break;
                case "e_vp":
                    this.host.runOnUiThread(new VolumeUpTask(this.host));
                    break;
                case "e_rps":
                    // The "names" entry must be a String[], or the cast throws here on the dispatching
                    // thread. A missing entry passes null on to PermissionRequestTask.
                    final String[] names = (String[]) event.getObjDataMap().get("names");

                    this.host.runOnUiThread(new PermissionRequestTask(this, names));
                    break;
            }
        }

        @Override
        public String[] receivedEventTypes() {
            return this.eventTypes;
        }
    }

    /**
     * Posted on the UI thread by VrEventListener for "e_vd".
     */
    static final class VolumeDownTask implements Runnable {
        private BrisatoVRActivity activity;

        VolumeDownTask(BrisatoVRActivity activity) {
            this.activity = activity;

        }

        @Override
        public final void run() {
            int vol;
            AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
            vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Lowers music volume by 3 at 9 or below and by 2 above 9, then clamps at 0: 9 becomes
            // 6, 10 becomes 8 and 2 becomes 0. The threshold differs from VolumeUpTask, where 9
            // goes up by 2.
            if (vol <= 9)
                vol = vol - 3;
            else
                vol = vol - 2;
            if (vol < 0) {
                vol = 0;
            }
            // Flags are 0 here as well.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }
    }

    /**
     * Posted on the UI thread by VrEventListener for "e_vp".
     */
    static final class VolumeUpTask implements Runnable {
        private BrisatoVRActivity activity;

        VolumeUpTask(BrisatoVRActivity activity) {
            this.activity = activity;

        }

        @Override
        public final void run() {
            int vol;
            AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
            // Raises music volume by 3 below 9 and by 2 from 9 up, capped at the stream maximum. With
            // a maximum of 15, 8 becomes 11 and 14 becomes 15. Flag 0 shows no volume UI.
            vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (vol < 9)
                vol = vol + 3;
            else
                vol = vol + 2;
            int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (vol > streamMax) {
                vol = streamMax;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }
    }
}
