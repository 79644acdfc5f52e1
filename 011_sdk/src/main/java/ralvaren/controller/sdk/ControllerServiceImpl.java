/*
 * Binds the app to a separately running controller service over binder and turns the service's
 * Bundle callbacks into typed events delivered on the UI thread. onStart builds an intent with
 * CUtils and binds. ServiceConnectionImpl then wraps the binder, registers the
 * IControllerListenerStub and reports the outcome through CServiceRunnable. The stub is called on
 * binder threads; for each event kind it builds the event object and passes a small Runnable to
 * runOnUiThread, which calls the matching app listener. Query methods call the service
 * synchronously and return fixed fallbacks when there is no proxy, the SDK is disabled or a
 * RemoteException occurs. Two flags gate everything: isServiceEnable follows the binding, enable
 * follows pause/resume/focus.
 */
package ralvaren.controller.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ControllerServiceImpl implements IIControllerService {

    /**
     * Binder proxy to the remote service. It stays null until onServiceConnected and is null again
     * after a disconnect or onStop, so every forwarding method checks it first.
     */
    private IControllerService mService;
    private Context mContext;
    /**
     * Callback object handed to the service in registerListener. It is created with the instance
     * and cleared by onStop.
     */
    private IControllerListenerStub mListener = new IControllerListenerStub();
    /**
     * True only once registerListener has succeeded on the current binding; onServiceDisconnected
     * clears it.
     */
    private boolean isServiceEnable = false;

    private OnCKeyListener mOnCKeyListener;
    private OnCMotionListener mOnCMotionListener;
    private OnCQuatListener mOnCQuatListener;
    private OnCServiceListener mOnCServiceListener;
    private OnCBrainListener mOnCBrainListener;
    private OnCGestureListener mOnCGestureListener;
    private OnCTouchListener mOnCTouchListener;
    private OnCFiveDTechListener mOnCFiveDTechListener;
    private OnCSensorListener mOnCSensorListener;
    private OnCBikeListener mOnCBikeListener;
    private OnDeviceListener mOnDeviceListener;
    private OnBatteryListener mOnBatteryListener;

    /**
     * App-side gate, switched by onPause/onResume/setFocus and overwritten by the bindService
     * result. The service can read it through isSdkEnable.
     */
    private boolean enable = false;
    /**
     * Starts false when the context is a Service and true otherwise, and setForce can change it
     * later; the service reads it through isForce.
     */
    private boolean force = true;

    /**
     * Optional delivery target for callbacks when the context is not an Activity.
     */
    private Handler mMainHandler;
    private boolean isGoogleMode = false;
    /**
     * Returned to the service on demand through getCMotionType in the stub.
     */
    private int mMotionType = 0;
    private boolean isXVREngine = false;
    private ServiceConnectionImpl mServiceConnection;

    /**
     * Result of the last bindService call; unbindService is only called while it is true.
     */
    private boolean bindRes = false;

    /**
     * enable starts true, so once the service connects, isEnable depends only on the registration
     * succeeding.
     */
    public ControllerServiceImpl(Context context) {
        this.mContext = context;
        if(mContext instanceof Service){
            force=false;
        }
        enable = true;
    }

    @Override
    public void onStart() {
        // Does nothing while a proxy exists. A connection left from an earlier bind, for example
        // after onServiceDisconnected, is unbound first so the context never holds two bindings.
        if (mService == null) {
            if(mServiceConnection != null){
                if (bindRes) {
                    mContext.unbindService(mServiceConnection);
                    bindRes = false;
                }
            }
            mServiceConnection = new ServiceConnectionImpl();
            // A null intent means there is nothing to bind to. The failure is reported to the
            // service listener and binding is skipped.
            Intent intent = CUtils.getServiceIntent(mContext, null, "ralvaren.controller.service");
            if (intent == null) {
                runOnUiThread(new CServiceRunnable(false));
                return;
            }

            // enable follows the bind outcome, so a rejected bind leaves isEnable false even
            // before any connection callback.
            bindRes = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            enable = bindRes;
        }
    }

    @Override
    public void onStop() {
        // Unregistering comes before mListener and mService are cleared, so the service stops
        // calling into this stub.
        if (mService != null) {
            try {
                mService.unregisterListener(mListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Runnables already posted check their listener when they run, so clearing these turns any
        // pending deliveries into no-ops.
        mListener = null;
        mOnCKeyListener = null;
        mOnCMotionListener = null;
        mOnCQuatListener = null;
        mOnCServiceListener = null;

        mOnCBrainListener = null;
        mOnCFiveDTechListener = null;
        mOnCGestureListener = null;
        mOnCSensorListener = null;
        mOnCTouchListener = null;
        mOnDeviceListener = null;

        mOnCBikeListener = null;

        mOnBatteryListener=null;

        mService = null;

        // mServiceConnection is cleared together with the context, and unbindService runs only if
        // the bind had succeeded.
        if (mContext != null) {
            if (bindRes) {
                mContext.unbindService(mServiceConnection);
            }
            mServiceConnection = null;
            mContext = null;
        }

        mMainHandler = null;
    }

    @Override
    public void onPause() {
        // While false, incoming events are dropped in the stub and queries return their fallbacks;
        // the service can also see the flag through isSdkEnable.
        enable = false;
    }

    @Override
    public void onResume() {
        enable = true;
    }

    @Override
    public void enableLog(boolean debug) {
        CLogN.DEBUG = debug;
    }

    @Override
    public void setMainHandler(Handler handler) {
        this.mMainHandler = handler;
    }

    @Override
    public boolean isEnable() {
        // Both the binding state and the app-side flag must be true. For example, after onPause
        // this returns false even with a live service.
        return isServiceEnable && enable;
    }

    @Override
    public void connect(BluetoothDevice device) {
        // Silently does nothing when unbound or disabled; a RemoteException is only printed.
        if (mService != null && isEnable()) {
            try {
                mService.connect(device);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        if (mService != null && isEnable()) {
            try {
                mService.disconnect(device);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setFocus(boolean focus) {
        this.enable = focus;
    }

    @Override
    public void enableGoogle(boolean isGoogle) {
        this.isGoogleMode = isGoogle;
    }

    @Override
    public void setHandMode(int mode) {
        if (mService != null && isEnable()) {
            try {
                mService.setHandMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getVersion() {
        // Returns -1 when unavailable. onServiceConnected uses this value in its log line, so that
        // line shows -1 if the SDK is paused at connect time.
        if (mService != null && isEnable()) {
            try {
                return mService.getVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public int checkAutoConn(String mac) {
        // Returns -2 when unavailable, which keeps that case apart from whatever the service
        // itself returns.
        if (mService != null && isEnable()) {
            try {
                return mService.checkAutoConn(mac);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return -2;
    }

    @Override
    public void enableCameraGesture() {

    }

    @Override
    public String getParameters(String key) {
        // Returns null both when unavailable and when the service has no value for the key.
        if (mService != null && isEnable()) {
            try {

                return mService.getParameters(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setParameters(String kv) {
        if (mService != null && isEnable()) {
            try {
                mService.setParameters(kv);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getHandMode() {
        // Falls back to 0 when the service cannot be asked.
        if (mService != null && isEnable()) {
            try {
                return mService.getHandMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void setMotionType(int type) {
        mMotionType = type;
    }

    @Override
    public void setXVREngine(boolean b) {
        this.isXVREngine = b;
    }

    @Override
    public boolean isQuatConn() {
        // Asks the service for the "current_device" parameter first. A non-null reply decides
        // alone through Boolean.parseBoolean: "TRUE" gives true, while "1" gives false without any
        // device scan. Only a null reply, an exception or an unavailable service falls through to
        // the scan.
        if (mService != null && isEnable()) {
            try {
                String val=mService.getParameters("current_device");
                if (val!=null) {
                    return Boolean.parseBoolean(val);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Fall back to checking the connected devices
        List<CDevice> list=getCDevices();
        // True as soon as any reported device says isQuat. A null list (service unavailable) or an
        // empty list both give false.
        if (list!=null&&!list.isEmpty()){
            for (CDevice dev : list){
                if (dev!=null&&dev.isQuat()){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setCKeyListener(OnCKeyListener listener) {
        this.mOnCKeyListener = listener;
    }

    @Override
    public void setCMotionListener(OnCMotionListener listener) {
        this.mOnCMotionListener = listener;
    }

    @Override
    public void setCQuatListener(OnCQuatListener listener) {
        this.mOnCQuatListener = listener;
    }

    @Override
    public void setCServiceListener(OnCServiceListener listener) {
        this.mOnCServiceListener = listener;
    }

    @Override
    public void setOnDeviceListener(OnDeviceListener listener) {
        this.mOnDeviceListener = listener;
    }

    @Override
    public void setCBikeListener(OnCBikeListener listener) {
        this.mOnCBikeListener = listener;
    }

    @Override
    public void setCBrainListener(OnCBrainListener listener) {
        this.mOnCBrainListener = listener;
    }

    @Override
    public void setCGestureListener(OnCGestureListener listener) {
        this.mOnCGestureListener = listener;
    }

    @Override
    public void setCTouchListener(OnCTouchListener listener) {
        this.mOnCTouchListener = listener;
    }

    @Override
    public void setCFiveDTechListener(OnCFiveDTechListener listener) {
        this.mOnCFiveDTechListener = listener;
    }

    @Override
    public void setCSensorListener(OnCSensorListener listener) {
        this.mOnCSensorListener = listener;
    }


    /**
     * Runs on binder threads. The event callbacks build events and post them to the UI thread, and
     * the remaining methods answer the service's questions about this SDK's settings.
     */
    class IControllerListenerStub extends IControllerListener.Stub {

        @Override
        public void onCKeyDown(Bundle bun) throws RemoteException {
            CKeyEvent event = new CKeyEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CKeyEventRunnable(event.getAction(), event));
            }
        }

        @Override
        public void onCKeyUp(Bundle bun) throws RemoteException {
            CKeyEvent event = new CKeyEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CKeyEventRunnable(event.getAction(), event));
            }
        }

        @Override
        public void onCMotionEvent(Bundle bun) throws RemoteException {
            // Motion, quaternion, blink, brain, gesture, touch, five-D, sensor and bike events all
            // follow the same pattern: they are dropped while isEnable is false and otherwise
            // posted.
            CMotionEvent event = new CMotionEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CMotionEventRunnable(event));
            }
        }

        @Override
        public void onCQuatEvent(Bundle bun) throws RemoteException {
            CQuatEvent event = new CQuatEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CQuatEventRunnable(event));
            }

        }

        @Override
        public boolean isGoogleMode() throws RemoteException {
            return isGoogleMode;
        }

        @Override
        public void onDeviceConnectState(int state, Bundle bun) throws RemoteException {
            CDevice device = new CDevice(bun);
            if (device != null) {
                runOnUiThread(new CDeviceConnectState(state, device));
            }
        }

        @Override
        public void onCBlinkEvent(Bundle bun) throws RemoteException {
            CBlinkEvent event = new CBlinkEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CBlinkRunnable(event));
            }
        }


        @Override
        public void onCBrainEvent(Bundle bun) throws RemoteException {
            CBrainEvent event = new CBrainEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CBrainRunnable(event));
            }
        }

        @Override
        public void onCGestureEvent(Bundle bun) throws RemoteException {
            CGestureEvent event = new CGestureEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CGestureRunnable(event));
            }
        }

        @Override
        public void onCTouchEvent(Bundle bun) throws RemoteException {
            CTouchEvent event = new CTouchEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CTouchEventRunnable(event));
            }
        }

        @Override
        public void onCFiveDTechEvent(Bundle bun) throws RemoteException {
            CFiveDTeachEvent event = new CFiveDTeachEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CFiveDTechEventRunnable(event));
            }
        }

        /**
         * Rotation events are received and dropped.
         */
        @Override
        public void onCRotationEvent(Bundle bun) throws RemoteException {
        }

        @Override
        public int getCMotionType() throws RemoteException {
            return mMotionType;
        }

        @Override
        public void onCSensorEvent(Bundle bun) throws RemoteException {
            CSensorEvent event = new CSensorEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CSensorEventRunnable(event));
            }
        }

        @Override
        public int getVersion() throws RemoteException {
            // Reports SDK version 8 to the service, the same number printed as SDK_VERSION_INT
            // when connecting.
            return 8;
        }

        @Override
        public void onCBikeEvent(Bundle bun) throws RemoteException {
            CBikeEvent event = new CBikeEvent(bun);
            if (event != null && isEnable()) {
                runOnUiThread(new CBikeEventRunnable(event));
            }
        }

        @Override
        public boolean isXVREngine() throws RemoteException {
            return isXVREngine;
        }

        @Override
        public boolean isSdkEnable() throws RemoteException {
            return enable;
        }

        @Override
        public boolean isCamreaGesture() throws RemoteException {
            return false;
        }

        @Override
        public void onBatteryLevel(int event, Bundle bun) throws RemoteException {
            if(bun!=null){
                if(isEnable()){
                    runOnUiThread(new BatteyRunnable(event,new CDevice(bun)));
                }
            }
        }

        @Override
        public boolean isForce() throws RemoteException {
            return force;
        }
    }

    class ServiceConnectionImpl implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            boolean isSucc = true;

            mService = IControllerService.Stub.asInterface(service);

            // If registration fails, the failure is reported before onStop. onStop clears
            // mOnCServiceListener, so reporting afterwards would reach no one, and onStop also
            // nulls mService and mContext.
            try {
                mService.registerListener(mListener);
            } catch (RemoteException e) {
                new CServiceRunnable(false).run();
                onStop();
                isSucc = false;
            }

            // After a failed registration this is false, so the later CServiceRunnable reports
            // false again. That report normally reaches no listener, because onStop has cleared
            // it.
            isServiceEnable = isSucc;

            Log.i("Controller-SDK",
                ">>>>>>Welcome to use controller sdk\n" +
                    ">>>>>>SDK_VERSION_INT:8\n" +
                    ">>>>>>SDK_VERSION_NAME:3.0.7\n"
                    + ">>>>>>SERVICE_VERSION_INT:" + getVersion());

            runOnUiThread(new CServiceRunnable(isServiceEnable));

            if (isEnable()) {
                try {
                    // Toasts are enabled only when the app did not mark itself as an XVR engine.
                    // setXVREngine must therefore be called before the connection completes to
                    // affect this.
                    mService.enableToast(!isXVREngine);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            isServiceEnable = false;
        }
    }


    @SuppressLint("NewApi")
    @Override
    public int getDeviceType() {
        // Uses the first device in the service's list. It returns -1 when the list is null or
        // empty, or when its first entry is null.
        List<CDevice> list=getCDevices();
        if (list!=null&&!list.isEmpty()){
            CDevice dev=list.get(0);
            if (dev!=null){
                return dev.getType();
            }
        }
        return -1;
    }


    @Override
    public int getDeviceMode(String macAddress) {
        if (mService != null && isEnable()) {
            try {
                // An empty or null address returns -1 without a remote call, the same value used
                // for unavailability.
                if (TextUtils.isEmpty(macAddress))
                    return -1;
                int deviceMode =mService.getDeviceMode(macAddress);
                return deviceMode;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Carries a battery level and its device to the UI thread; it does nothing if no battery
     * listener is set when it runs.
     */
    class BatteyRunnable implements Runnable{
        int level;
        CDevice device;

        public BatteyRunnable(int level, CDevice device) {
            this.level = level;
            this.device = device;
        }

        @Override
        public void run() {
            if(mOnBatteryListener!=null){
                mOnBatteryListener.onDeviceBatteryLevel(level,device);
            }
        }
    }

    /**
     * The key listener is read at run time, not when the event arrives, so a listener set in
     * between still receives the event.
     */
    class CKeyEventRunnable implements Runnable {

        CKeyEvent event;

        int action;

        public CKeyEventRunnable(int action, CKeyEvent event) {
            this.action = action;
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCKeyListener != null) {
                // 0 = key down, 1 = key up
                if (action == 0) {
                    mOnCKeyListener.onCKeyDown(event.getKeycode(), event);
                }
                // Any action other than 0 or 1 is ignored.
                if (action == 1) {
                    mOnCKeyListener.onCKeyUp(event.getKeycode(), event);
                }
            }
        }
    }

    class CMotionEventRunnable implements Runnable {

        CMotionEvent event;

        public CMotionEventRunnable(CMotionEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCMotionListener != null) {
                mOnCMotionListener.onCMotionEvent(event);
            }
        }
    }

    class CQuatEventRunnable implements Runnable {

        CQuatEvent event;

        public CQuatEventRunnable(CQuatEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCQuatListener != null) {
                mOnCQuatListener.onCQuatEvent(event);
            }
        }
    }

    /**
     * Reports whether the service connection and listener registration succeeded, or false when no
     * service intent was found.
     */
    class CServiceRunnable implements Runnable {

        boolean isSucc;

        public CServiceRunnable(boolean isSucc) {
            this.isSucc = isSucc;
        }

        @Override
        public void run() {
            if (mOnCServiceListener != null) {
                mOnCServiceListener.onCServiceResult(isSucc);
            }
        }

    }

    /**
     * Forwards the raw state code unchanged; this class does not interpret the value.
     */
    class CDeviceConnectState implements Runnable {
        int state;
        CDevice device;

        public CDeviceConnectState(int code, CDevice device) {
            this.state = code;
            this.device = device;
        }

        @Override
        public void run() {
            if (mOnDeviceListener != null) {
                mOnDeviceListener.onDeviceConnectState(state, device);
            }
        }
    }

    class CTouchEventRunnable implements Runnable {

        CTouchEvent event;

        public CTouchEventRunnable(CTouchEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCTouchListener != null) {
                mOnCTouchListener.onCTouchEvent(event);
            }
        }
    }

    class CGestureRunnable implements Runnable {

        CGestureEvent event;

        public CGestureRunnable(CGestureEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCGestureListener != null) {
                mOnCGestureListener.onCGestureEvent(event);
            }
        }
    }

    class CBrainRunnable implements Runnable {

        CBrainEvent event;

        public CBrainRunnable(CBrainEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCBrainListener != null) {
                mOnCBrainListener.onCBrainEvent(event);
            }
        }
    }

    /**
     * Blink events have no listener of their own and are delivered to the brain listener's
     * onCBlinkEvent.
     */
    class CBlinkRunnable implements Runnable {

        CBlinkEvent event;

        public CBlinkRunnable(CBlinkEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCBrainListener != null) {
                mOnCBrainListener.onCBlinkEvent(event);
            }
        }
    }

    class CFiveDTechEventRunnable implements Runnable {

        CFiveDTeachEvent event;

        public CFiveDTechEventRunnable(CFiveDTeachEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCFiveDTechListener != null) {
                mOnCFiveDTechListener.onCFiveDTechEvent(event);
            }
        }
    }

    class CSensorEventRunnable implements Runnable {

        CSensorEvent event;

        public CSensorEventRunnable(CSensorEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCSensorListener != null) {
                // The device id is taken from the event itself and passed alongside it.
                mOnCSensorListener.onCSensorEvent(event.getDeviceId(), event);
            }
        }
    }

    class CBikeEventRunnable implements Runnable {

        CBikeEvent event;

        public CBikeEventRunnable(CBikeEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            if (mOnCBikeListener != null) {
                mOnCBikeListener.onCBikeEvent(event);
            }
        }
    }


    /**
     * An Activity context wins, then a handler from setMainHandler, then a new main-Looper handler
     * created for each call. After onStop nulls mContext and mMainHandler, the last branch is the
     * one used.
     */
    void runOnUiThread(Runnable runnable) {
        if (mContext != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(runnable);
        } else {
            if (mMainHandler != null) {
                mMainHandler.post(runnable);
            } else {
                // Without a handler from setMainHandler, callbacks from binder threads are
                // posted to the main Looper.
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        }
    }

    @Override
    public int[] getCKeyState(int deviceId) {
        if (mService != null && isEnable()) {
            try {
                // A RemoteException or an unavailable service yields a zero-filled array of 256
                // entries rather than null.
                return mService.getCKeyState(deviceId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new int[256];
    }

    @Override
    public CTouchEvent getCTouchEvent(int deviceId) {
        if (mService != null && isEnable()) {
            try {
                // Each single-event getter returns null both for "no data" (null bundle) and for
                // an unavailable service, so callers cannot tell the two apart.
                Bundle bun = mService.getCTouchEvent(deviceId);
                if (bun == null) {
                    return null;
                }
                return new CTouchEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CMotionEvent getCMotionEvent(int deviceId) {
        if (mService != null && isEnable()) {
            try {
                Bundle bun = mService.getCMotionEvent(deviceId);
                if (bun == null) {
                    return null;
                }
                return new CMotionEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CQuatEvent getCQuatEvent(int deviceId) {
        if (mService != null && isEnable()) {
            try {
                Bundle bun = mService.getCQuatEvent(deviceId);
                if (bun == null) {
                    return null;
                }
                return new CQuatEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public int[] getDeviceIds() {
        // Null here means the service could not be asked, not that no devices exist.
        if (mService != null && isEnable()) {
            try {
                return mService.getDeviceIds();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CBrainEvent getCBrainEvent(int deviceId) {
        if (mService != null && isEnable()) {
            try {
                Bundle bun = mService.getCBrainEvent(deviceId);
                if (bun == null) {
                    return null;
                }
                return new CBrainEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CBlinkEvent getCBlinkEvent(int deviceId) {
        if (mService != null && isEnable()) {
            try {
                Bundle bun = mService.getCBlinkEvent(deviceId);
                if (bun == null) {
                    return null;
                }
                return new CBlinkEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CGestureEvent getCGestureEvent(int deviceId) {
        if (mService != null && isEnable()) {
            try {
                Bundle bun = mService.getCGestureEvent(deviceId);
                if (bun == null) {
                    return null;
                }
                return new CGestureEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CFiveDTeachEvent getCFiveDTeachEvent(int deviceId) {
        if (mService != null && isEnable()) {
            try {
                // The five-D getter calls the service's getCFiveDTechEvent but wraps the result as
                // CFiveDTeachEvent, the same type the stub builds for pushed events.
                Bundle bun = mService.getCFiveDTechEvent(deviceId);
                if (bun == null) {
                    return null;
                }
                return new CFiveDTeachEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CSensorEvent getCSensorEvent(int typeSensor, int deviceId) {
        if (mService != null && isEnable()) {
            try {
                // The sensor type and device id are passed through unchanged; the returned event
                // carries its own device id.
                Bundle bun = mService.getCSensorEvent(typeSensor, deviceId);
                if (bun == null) {
                    return null;
                }
                return new CSensorEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public List<CDevice> getCDevices() {
        if (mService != null && isEnable()) {
            try {
                // Builds one CDevice per bundle, in the service's order. An empty service array
                // gives an empty list, while an unavailable service gives null; getDeviceType and
                // isQuatConn handle both.
                Bundle[] bundles=mService.getDevices();
                List<CDevice> list=new ArrayList<>();
                for (int i = 0; i < bundles.length; i++) {
                    list.add(new CDevice(bundles[i]));
                }
                return list;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public List<String> getCSupportDevices() {
        if (mService != null && isEnable()) {
            try {
                String[] strings=mService.getSupportDevices();
                // A null or empty array gives null rather than an empty list. Otherwise
                // Arrays.asList returns a fixed-size list backed by the array, so callers cannot
                // add to or remove from it.
                if (strings == null || strings.length <= 0){
                    return null;
                }
                return Arrays.asList(strings);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CBikeEvent getCBikeEvent(int deviceId) {
        if (mService != null && isEnable()) {
            try {
                Bundle bun = mService.getCBikeEvent(deviceId);
                if (bun == null) {
                    return null;
                }
                return new CBikeEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CPoseEvent getCPoseEvent(int action, int deviceId) {
        if (mService != null && isEnable()) {
            try {
                // The action and device id are passed straight to the service, and a null bundle
                // yields null.
                Bundle bun = mService.getCPoseEvent(action, deviceId);
                if (bun == null) {
                    return null;
                }
                return new CPoseEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    @Override
    public CTouchEvent getCTouchEvent(int which, int deviceId) {
        if (mService != null && isEnable()) {
            try {
                // A two-argument form that calls the service's getCTouchEvent2 with the extra
                // selector, and handles nulls like the single-argument getter.
                Bundle bun = mService.getCTouchEvent2(which,deviceId);
                if (bun == null) {
                    return null;
                }
                return new CTouchEvent(bun);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public int[] getCKeyState(int which, int deviceId) {
        if (mService != null && isEnable()) {
            try {
                // Calls getCKeyState2 with the extra selector and falls back to the same 256-entry
                // zero array as the single-argument form.
                return mService.getCKeyState2(which,deviceId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new int[256];
    }

    @Override
    public boolean isNoloConnected(int deviceId) {
        // False covers both a disconnected device and an unavailable service.
        if (mService != null && isEnable()) {
            try {
                return mService.isNoloConnected(deviceId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void setForce(boolean f) {
        // The service reads this flag through the stub's isForce whenever it asks, so changes
        // apply from then on.
        force=f;
    }

    @Override
    public void setBatteryListener(OnBatteryListener l) {
        // Battery updates are only delivered while isEnable is true and this listener is set at
        // the moment the runnable executes.
        mOnBatteryListener=l;
    }


}
