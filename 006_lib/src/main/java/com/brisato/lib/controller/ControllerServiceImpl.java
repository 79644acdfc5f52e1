package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.brisato.lib.BTDevice;
import com.brisato.lib.ControllerDevice;
import com.brisato.lib.spec.BlinkEvent;
import com.brisato.lib.spec.BrainEvent;
import com.brisato.lib.spec.GestureEvent;
import com.brisato.lib.spec.ShoeEvent;
import com.brisato.lib.spec.SpecEvent;
import com.brisato.lib.utils.BrisatoConfig;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The controller service: binds the driver services (ServiceUnitManager), turns what they send
 * and the app's own input (InputEventHandler) into events for the app's listeners, keeps the
 * device list (DeviceListManager), the cursor (WindowCursorService), d-pad and stick simulation,
 * and relays input over the LAN exchange. It makes every one of these helpers.
 * <p>
 * Listeners are called on the main thread and only while the service is enabled. Events made on
 * this device are "local"; those from the exchange are not sent back to it. relay* and local*
 * say whether local input goes to the exchange target and to this app's listeners.
 */
public final class ControllerServiceImpl implements ControllerService, IControllerInternalService,
        MotionEventProvider, StickSimService {
    /** the SDK version a driver is asked about */
    static final int SDK_VERSION = 270;
    /** devices come only from the driver's list, not merged with Android's input devices */
    static boolean useServiceDeviceList = false;

    Context mContext;
    boolean serviceReady = false;
    boolean enabled = false;
    boolean isVRMode = false;
    /** Android input devices are set up at register, before the driver answers */
    boolean aotuDevice = false;
    int sdkMode = 1;
    int inputMode = 1;
    int backKeyCode = KeyEvent.KEYCODE_BACK;
    /** the Brisato key that confirms (what centre becomes) */
    int enterKeyCode = 99;
    boolean cursorEnabled = true;
    /** Unity draws the cursor itself; the SDK only reports it */
    boolean unityMode = false;
    boolean keepPlayerOrder = false;
    boolean allocFirstFreePos = false;
    boolean refreshEnabled = true;
    boolean deviceDetected = false;
    /** the exchange host runs only inside a Brisato driver */
    boolean brisatoOnly = true;
    /** this app is the Brisato driver (BrisatoConfig.IS_DRIVER) */
    boolean brisatoDriver = false;
    /** 1 driver connected, 0 failed or lost, -1 none installed */
    int serviceStatus = 0;
    int serviceVersion = 0;
    boolean localKeyEnabled = true;
    boolean localMotionEnabled = true;
    boolean relayControllerEnabled = false;
    boolean relayDataEnabled = false;

    ServiceUnitManager.ServiceDelegate serviceDelegate;
    ExchangeServiceImpl eventForwarder;
    InputEventHandler deviceIdsNameChecker;
    DeviceListManager stateHandler;
    WindowCursorService cursorManager;
    SystemCursor cursorDelegate = new SystemCursor();
    SdkState cursorState = new SdkState();
    KeyMapping keyMapping = new KeyMapping();
    KeyEventListener keyEventListener;
    PlayerOrderStore playerOrderStore;
    BrisatoRecomdService recomdService;

    private ServiceUnitManager serviceManager;
    private DpadServiceImpl dpadService;
    private EventInjector eventInjector;
    private TouchHandler touchHandler;
    private ExitHandler exitManager;
    private ExchangeDataReceiver exchangeHost;
    private GameGuideManager guideManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread workThread;
    private Handler workHandler;
    private boolean registered = false;
    private boolean closed = false;
    private boolean paused = false;
    private boolean driverConnected = false;
    private boolean deviceAvailable = false;
    private boolean fullScreenEnabled = false;
    private boolean autoDriverCheck = true;
    private boolean autoGameGuide = true;

    private OnKeyListener keyListener;
    private OnSimpleStickListener simpleStickListener;
    private OnStickListener stickListener;
    private OnAccListener accListener;
    private OnGyroListener gyroListener;
    private OnMouseListener mouseListener;
    private OnSdkStateListener sdkStateListener;
    private OnSpecEventListener specEventListener;
    private OnStateListener stateListener;
    private OnPoseEventListener poseEventListener;
    private OnBodyEventListener bodyEventListener;
    private OnVoiceListener voiceListener;
    private OnSkeletonHandListener handListener;
    private OnControllerSeviceListener serviceListener;

    /**
     * What the driver service calls back, plus the result of binding it.
     */
    interface ServiceCallback extends IBluexListener {
        void onNoUnits();

        /**
         * 1 when every bound driver is connected, 0 when none is.
         */
        void onConnectionState(int state);
    }

    /**
     * Hears the controller keys made from the app's own input in d-pad mode.
     */
    interface KeyEventListener {
        void onKeyEvent(ControllerKeyEvent event);
    }

    ControllerServiceImpl(Context context) {
        mContext = context;
        workThread = new HandlerThread("brisato-controller-work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        serviceManager = new ServiceUnitManager(context, new DriverCallback(), this);
        serviceDelegate = serviceManager.getBinder();
        playerOrderStore = new PlayerOrderStore(context);
        stateHandler = new DeviceListManager(this);
        deviceIdsNameChecker = new InputEventHandler(this);
        cursorManager = new WindowCursorService(this, 0.004f);
        dpadService = new DpadServiceImpl(this);
        eventInjector = new InstrumentationInjector(this);
        eventInjector.attach(context);
        eventForwarder = new ExchangeServiceImpl(this);
        if (context instanceof Activity) {
            exitManager = new ExitHandler(this, (Activity) context);
        }
        // The game's key map (assets/keymap.xml) fills these tables; -1 marks a free slot.
        keyMapping.keyMap = new int[256];
        keyMapping.extraKeyMap = new int[256];
        Arrays.fill(keyMapping.keyMap, -1);
        Arrays.fill(keyMapping.extraKeyMap, -1);
        stateHandler.stdKeyMap = keyMapping.keyMap;
        stateHandler.attachKeyMap = keyMapping.extraKeyMap;
        // In mode 3 the same key also takes the listener path, so only mode 2 reports here.
        keyEventListener = event -> {
            if (inputMode == 2) {
                deliverKey(event);
            }
        };
        cursorState.setSdkVersion(SDK_VERSION);
        cursorState.setPackageName(context.getPackageName());
        cursorState.setSdkMode(sdkMode);
    }

    @Override
    public void register() throws ControllerServiceException {
        if (mContext == null) {
            throw new ControllerServiceException("Context is null");
        }
        if (registered || closed) {
            return;
        }
        ServiceUnitManager.checkServiceDeclared(mContext);
        ServiceUnitManager.checkActivityDeclared(mContext);
        BrisatoConfig.getInstance().loadingConfiguration(mContext);
        brisatoDriver = BrisatoConfig.getInstance().IS_DRIVER;
        registered = true;
        setEnable(true);
        if (autoDriverCheck) {
            checkBrisatoInstall(mContext, true);
        }
        stateHandler.startKeyMapSync();
        recomdService = new BrisatoRecomdService(mContext, workHandler);
        recomdService.connect();
        exchangeHost = ExchangeDataReceiver.getInstance(this);
        if (aotuDevice) {
            serviceReady = true;
            deviceIdsNameChecker.startDeviceSetup();
        }
        serviceManager.startService();
        serviceManager.connectUnits(null);
    }

    @Override
    public void register(Context context) throws ControllerServiceException {
        if (context != null && !registered) {
            mContext = context;
            cursorState.setPackageName(context.getPackageName());
            if (context instanceof Activity) {
                exitManager = new ExitHandler(this, (Activity) context);
            }
        }
        register();
    }

    /**
     * Ends the service for good: drivers are unbound and its threads end.
     */
    @Override
    public void unregister() {
        if (closed) {
            return;
        }
        closed = true;
        enabled = false;
        driverConnected = false;
        if (registered) {
            registered = false;
            serviceManager.unbindAll();
            recomdService.disconnect();
            exchangeHost.updateService(this, false);
        }
        eventForwarder.destroyService();
        if (guideManager != null) {
            guideManager.hideGuide();
        }
        // A shown cursor runs exit once its views are gone (the service is closed).
        if (cursorManager.isCursorShow()) {
            cursorManager.exiting = true;
            cursorManager.hideCursor();
        } else {
            cursorManager.exit();
        }
        if (deviceIdsNameChecker.inputDeviceMonitor != null) {
            deviceIdsNameChecker.inputDeviceMonitor.exit();
        }
        eventInjector.quitThread();
        // Work already posted (such as ExitHandler's kill) still runs before the thread ends.
        workHandler.postDelayed(() -> workThread.quitSafely(), 1000L);
    }

    @Override
    public void onPause() {
        paused = true;
        setEnable(false);
    }

    @Override
    public void onResume() {
        paused = false;
        setEnable(true);
        runOnWorkThread(new ResetCurrentAppTask(this));
        runOnUiThread(new FullScreenModeTask(this));
        runOnWorkThread(new InputDeviceRefreshTask(this));
    }

    @Override
    public void setEnable(boolean enable) {
        enabled = enable && !closed;
        cursorState.setEnable(enabled);
        updateSdkState();
    }

    @Override
    public void setKeyListener(OnKeyListener listener) {
        keyListener = listener;
    }

    @Override
    public void setSimpleStickListener(OnSimpleStickListener listener) {
        simpleStickListener = listener;
    }

    @Override
    public void setStickListener(OnStickListener listener) {
        stickListener = listener;
    }

    @Override
    public void setAccListener(OnAccListener listener) {
        accListener = listener;
    }

    @Override
    public void setGyroListener(OnGyroListener listener) {
        gyroListener = listener;
    }

    @Override
    public void setMouseListener(OnMouseListener listener) {
        mouseListener = listener;
    }

    @Override
    public void setSdkStateListener(OnSdkStateListener listener) {
        sdkStateListener = listener;
    }

    @Override
    public void setSpecEventListener(OnSpecEventListener listener) {
        specEventListener = listener;
    }

    /**
     * A listener set late hears of the controllers already connected.
     */
    @Override
    public void setStateListener(OnStateListener listener) {
        stateListener = listener;
        if (listener != null && registered) {
            stateHandler.notifyConnectedDevices();
        }
    }

    @Override
    public void setPoseEventListener(OnPoseEventListener listener) {
        poseEventListener = listener;
    }

    @Override
    public void setBodyEventListener(OnBodyEventListener listener) {
        bodyEventListener = listener;
    }

    @Override
    public void setVoiceListener(OnVoiceListener listener) {
        voiceListener = listener;
    }

    @Override
    public void setSkeletonHandListener(OnSkeletonHandListener listener) {
        handListener = listener;
    }

    @Override
    public void setControllerServiceListener(OnControllerSeviceListener listener) {
        serviceListener = listener;
    }

    @Override
    public StickSimService getStickSimService() {
        return this;
    }

    @Override
    public DpadService getDpadService() {
        return dpadService;
    }

    @Override
    public CursorService getCursorService() {
        return cursorManager;
    }

    @Override
    public ExitHandler getExitManager() {
        return exitManager;
    }

    @Override
    public boolean handleExternalInput(KeyEvent event) {
        return enabled && event != null && deviceIdsNameChecker.handleExternalInput(event);
    }

    @Override
    public boolean handleExternalInput(MotionEvent event) {
        return enabled && event != null && deviceIdsNameChecker.handleExternalInput(event);
    }

    @Override
    public void handleFullScreenMode() {
        if (!fullScreenEnabled || !(mContext instanceof Activity)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new FullScreenModeTask(this));
            return;
        }
        View decor = ((Activity) mContext).getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Mode 3 (set by VR activities) also marks the service as in VR mode, which stays.
     */
    @Override
    public void setSDKMode(int mode) {
        sdkMode = mode;
        inputMode = mode;
        if (mode == 3) {
            isVRMode = true;
        }
        cursorState.setSdkMode(mode);
        cursorState.setVRMode(isVRMode);
        cursorState.setDpadStart(mode == 2);
        updateSdkState();
    }

    @Override
    public void showGameGuide(boolean isNeedClick) {
        if (mContext == null || !GameGuideManager.hasBrisatoGuide(mContext)) {
            return;
        }
        if (guideManager == null) {
            guideManager = isVRMode ? new ScaledGuideManager(mContext, this, 0.004f)
                    : new GameGuideManager(mContext, this);
        }
        if (guideManager.showGuide("brisato_guide")) {
            cursorState.setGameGuideShow(true);
            updateSdkState();
            if (!isNeedClick) {
                runOnWorkThread(() -> {
                    guideManager.hideGuide();
                    cursorState.setGameGuideShow(false);
                    updateSdkState();
                }, 5000L);
            }
        }
    }

    @Override
    public void setEnableFullScreenMode(boolean enable) {
        fullScreenEnabled = enable;
        cursorState.setFullScreenMode(enable);
    }

    @Override
    public void setAutoDriverCheck(boolean enable) {
        autoDriverCheck = enable;
    }

    @Override
    public void setAutoGameGuide(boolean enable) {
        autoGameGuide = enable;
        cursorState.setAutoGameGuide(enable);
    }

    @Override
    public boolean checkBrisatoInstall(Context context, boolean showTip) {
        boolean installed = ServiceUnitManager.isServiceInstalled(context);
        if (!installed && showTip) {
            GlobalLog.w("NO CONTROLLER DRIVER INSTALLED");
            Toast.makeText(context, BrisatoCheckUtil.getCurrentLangType(context) == 1
                    ? "请先安装手柄驱动" : "Please install the controller driver first", Toast.LENGTH_LONG).show();
        }
        return installed;
    }

    @Override
    public boolean hasDeviceConnected() {
        return deviceAvailable;
    }

    @Override
    public boolean isVRMode() {
        return isVRMode;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    // ---------------------------------------------------------------- stick simulation

    @Override
    public void startStickSim() {
        startStickSim(new StickSimConfig(0, 1));
    }

    @Override
    public void startStickSim(StickSimConfig config) {
        cursorState.setStickSimStart(true);
        cursorState.setStickSimKeyNum(config.keyNum);
        cursorState.setInt("sticksim_stick", config.stick);
        updateSdkState();
        // Keys and sticks touch where the game's touch map says; it is the file that
        // SdkNetworkManager.downloadTouchFile saves for this package.
        ScreenSize.updateScreenSize(mContext);
        touchHandler = new TouchHandler(this);
        try (InputStream in = new FileInputStream(FileStorage.getCustomGameMapDir(mContext) + mContext.getPackageName() + ".xml")) {
            touchHandler.setMapping(ControllerHelper.parseXMLtoTouchMap(in));
        } catch (IOException e) {
            GlobalLog.w("NO TOUCH MAP: " + e);
        }
    }

    // ---------------------------------------------------------------- threads and state

    final void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    final void runOnWorkThread(Runnable runnable) {
        workHandler.post(runnable);
    }

    final void runOnWorkThread(Runnable runnable, long delay) {
        workHandler.postDelayed(runnable, delay);
    }

    final void removeWorkRunnable(Runnable runnable) {
        workHandler.removeCallbacks(runnable);
    }

    final boolean isPaused() {
        return paused;
    }

    /**
     * A driver service is bound and connected.
     */
    final boolean isServiceEnable() {
        return driverConnected && !closed;
    }

    /**
     * The device list is not refreshed in the background; onResume refreshes it.
     */
    final boolean isRefreshSuspended() {
        return paused;
    }

    /**
     * Injected events of virtual devices go through the driver, which can inject system-wide.
     */
    final boolean isSysEventEnabled() {
        return isServiceEnable();
    }

    final boolean isClose() {
        return closed;
    }

    final boolean isCursorDisabled() {
        return paused || !enabled;
    }

    /**
     * Tells the driver the SDK's state.
     */
    final void updateSdkState() {
        if (!isServiceEnable()) {
            return;
        }
        try {
            serviceDelegate.updateSdkState(cursorState.getSendBundle());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the driver this app is the current one.
     */
    final void resetCurrentApp() {
        try {
            serviceDelegate.resetCurrentApp();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    final void sendCommand(CtrlCommand cmd) {
        if (!isServiceEnable()) {
            return;
        }
        try {
            serviceDelegate.sendCtrlCmd(cmd.getSendBundle());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    final boolean sendSysEvent(InputEvent event) {
        try {
            return serviceDelegate.sendInputEvent(new BrisatoInputEvent(event));
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    final void injectKeyEvent(KeyEvent event, int delay) {
        eventInjector.injectEvent(event, delay);
    }

    final void injectMotionEvent(MotionEvent event, int delay) {
        eventInjector.injectEvent(event, delay);
    }

    /**
     * A key that closes the shown guide goes no further.
     */
    final boolean interceptKey(int keyCode, int playerOrder) {
        if (guideManager != null && guideManager.isGuideShowing()) {
            guideManager.hideGuide();
            cursorState.setGameGuideShow(false);
            updateSdkState();
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- input

    final void dispatchKeyEvents(ControllerKeyEvent[] events) {
        dispatchKeyEvents(true, events, 0);
    }

    final void dispatchKeyEvents(final boolean local, final ControllerKeyEvent[] events, int delay) {
        if (events == null) {
            return;
        }
        if (delay > 0) {
            runOnWorkThread(() -> dispatchKeyEvents(local, events, 0), delay);
            return;
        }
        for (ControllerKeyEvent event : events) {
            handleKeyEvent(local, event);
        }
    }

    final void handleKeyEvent(ControllerKeyEvent event) {
        handleKeyEvent(!event.exchange, event);
    }

    private void handleKeyEvent(boolean local, ControllerKeyEvent event) {
        if (event == null || closed) {
            return;
        }
        if (local && relayControllerEnabled && eventForwarder.enabled) {
            eventForwarder.sendControllerKeyEvent(event);
        }
        if (local && !localKeyEnabled) {
            return;
        }
        if (event.getAction() == 0 && interceptKey(event.getKeyCode(), event.getPlayerOrder())) {
            return;
        }
        if ((cursorEnabled && handleCursorKeyEvent(event))
                || (touchHandler != null && touchHandler.handleTouchEvent(event.getAction(), event.getKeyCode()))) {
            return;
        }
        deliverKey(event);
    }

    private void deliverKey(final ControllerKeyEvent event) {
        final OnKeyListener l = keyListener;
        if (l == null || !enabled) {
            return;
        }
        runOnUiThread(() -> {
            if (event.getAction() == 0) {
                l.onControllerKeyDown(event.getPlayerOrder(), event.getKeyCode(), event);
            } else {
                l.onControllerKeyUp(event.getPlayerOrder(), event.getKeyCode(), event);
            }
        });
    }

    final void dispatchStickEvents(boolean local, StickEvent[] events) {
        handleStickEvents(local, events);
    }

    final void handleStickEvents(boolean local, StickEvent[] events) {
        if (events == null || closed) {
            return;
        }
        for (final StickEvent event : events) {
            if (local && relayControllerEnabled && eventForwarder.enabled) {
                eventForwarder.sendStickEvent(event);
            }
            if ((local && !localMotionEnabled) || (cursorEnabled && handleCursorStickEvent(event))
                    || (touchHandler != null && touchHandler.handleStickEvent(event))) {
                continue;
            }
            final OnStickListener l = stickListener;
            final OnSimpleStickListener s = simpleStickListener;
            if (!enabled || (l == null && s == null)) {
                continue;
            }
            runOnUiThread(() -> {
                int player = event.getPlayerOrder();
                if (l != null) {
                    l.onControllerStickEvent(player, event);
                }
                if (s != null) {
                    s.onLeftStickChanged(player, event.getAxisValue(0), event.getAxisValue(1));
                    s.onRightStickChanged(player, event.getAxisValue(2), event.getAxisValue(3));
                }
            });
        }
    }

    final void handleAccEvents(AccEvent[] events) {
        if (events == null || closed) {
            return;
        }
        for (final AccEvent event : events) {
            if (!event.exchange && relayDataEnabled && eventForwarder.enabled) {
                eventForwarder.sendAccEvent(event);
            }
            final OnAccListener l = accListener;
            if (l != null && enabled) {
                runOnUiThread(() -> l.onControllerAccEvent(event.getPlayerOrder(), event));
            }
        }
    }

    final void handleGyroEvents(GyroEvent[] events) {
        if (events == null || closed) {
            return;
        }
        for (final GyroEvent event : events) {
            if (!event.exchange && relayDataEnabled && eventForwarder.enabled) {
                eventForwarder.sendGyroEvent(event);
            }
            final OnGyroListener l = gyroListener;
            if (l != null && enabled) {
                runOnUiThread(() -> l.onControllerGyroEvent(event.getPlayerOrder(), event));
            }
        }
    }

    final void handlePoseEvent(final PoseEvent event) {
        if (event == null || closed) {
            return;
        }
        if (!event.exchange && relayDataEnabled && eventForwarder.enabled) {
            eventForwarder.sendPoseEvent(event);
        }
        final OnPoseEventListener l = poseEventListener;
        if (l != null && enabled) {
            runOnUiThread(() -> l.onPoseEvent(event));
        }
    }

    final void dispatchMouseEvent(final MouseEvent event) {
        final OnMouseListener l = mouseListener;
        if (event == null || l == null || !enabled) {
            return;
        }
        runOnUiThread(() -> l.onControllerMouseEvent(event.getPlayerOrder(), event));
    }

    /**
     * A spec event that came over the exchange.
     */
    final void dispatchSpecBundle(Bundle bundle) {
        dispatchSpec(bundle, false);
    }

    private void dispatchSpec(Bundle bundle, boolean local) {
        if (bundle == null || closed) {
            return;
        }
        final SpecEvent event;
        switch (bundle.getInt("eventType")) {
            case SpecEvent.SPEC_EVENT_BRAIN:
                event = new BrainEvent(bundle);
                break;
            case SpecEvent.SPEC_EVENT_GESTURE:
                event = new GestureEvent(bundle);
                break;
            case SpecEvent.SPEC_EVENT_SHOE:
                event = new ShoeEvent(bundle);
                break;
            case SpecEvent.SPEC_EVENT_BLINK:
                event = new BlinkEvent(bundle);
                break;
            default:
                return;
        }
        if (local && relayDataEnabled && eventForwarder.enabled) {
            eventForwarder.sendSpecEvent(event);
        }
        final OnSpecEventListener l = specEventListener;
        if (l != null && enabled) {
            runOnUiThread(() -> l.onSpecEvent(event));
        }
    }

    final boolean handleCursorKeyEvent(ControllerKeyEvent event) {
        return cursorManager != null && cursorManager.handleKey(event);
    }

    final boolean handleCursorStickEvent(StickEvent event) {
        return cursorManager != null && cursorManager.handleStick(event);
    }

    // ---------------------------------------------------------------- cursor

    /**
     * The cursor was shown or hidden: the driver and Unity are told.
     */
    final void notifyCursorShow(boolean show, int mode) {
        if (unityMode) {
            cursorManager.unityCursorShow = show;
        }
        cursorState.setMouseShow(show);
        updateSdkState();
        if (isServiceEnable()) {
            try {
                serviceDelegate.setCursorState(mContext.getPackageName(), show, mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dispatchInputEvent(final MotionEvent event) {
        runOnUiThread(() -> {
            if (mContext instanceof Activity) {
                ((Activity) mContext).dispatchTouchEvent(event);
            } else {
                injectMotionEvent(event, 0);
            }
        });
    }

    @Override
    public boolean isCursorShow() {
        return cursorManager.isCursorShow();
    }

    @Override
    public void updateStickLocation(StickEvent event) {
        handleCursorStickEvent(event);
    }

    /**
     * The cursor the driver draws over every app while its cursor mode is on.
     */
    final class SystemCursor {
        boolean running = false;

        boolean isRunning() {
            return running;
        }

        void showCursor() {
            notifyCursorShow(true, 1);
        }

        void hideCursor() {
            notifyCursorShow(false, 1);
        }
    }

    // ---------------------------------------------------------------- devices

    /**
     * An Android input device came or went; the driver is told the new list.
     */
    final void onDeviceStateChanged(BTDevice device) {
        refreshDevices(true, device);
    }

    private void refreshDevices(final boolean sync, final BTDevice device) {
        runOnWorkThread(() -> stateHandler.refreshList(sync, device));
    }

    /**
     * The first controller was found.
     */
    final void onDeviceDetected() {
        deviceDetected = true;
        if (autoGameGuide) {
            runOnUiThread(() -> showGameGuide(false));
        }
    }

    final void setDeviceAvailable(boolean available) {
        deviceAvailable = available;
    }

    final void notifyDeviceConnected(int playerOrder) {
        BTDevice device = DeviceRegistry.getInstance().getDeviceByPlayerOrder(playerOrder);
        if (device != null) {
            notifyState(playerOrder, 1, device);
        }
    }

    private void notifyState(final int playerOrder, final int state, BTDevice device) {
        final OnStateListener l = stateListener;
        if (l == null || !enabled) {
            return;
        }
        final ControllerDevice copy = new ControllerDevice(device);
        runOnUiThread(() -> l.onControllerStateChanged(playerOrder, state, copy));
    }

    /**
     * Reports one device's new state to the state listener.
     */
    final class DeviceStateTask implements Runnable {
        private int playerOrder;
        private int state;
        private BTDevice device;

        DeviceStateTask(int playerOrder, int state, BTDevice device) {
            this.playerOrder = playerOrder;
            this.state = state;
            this.device = device;
        }

        @Override
        public void run() {
            notifyState(playerOrder, state, device);
        }
    }

    /**
     * Player orders the user chose, kept by device address.
     */
    static final class PlayerOrderStore {
        private SharedPreferences.Editor editor;

        PlayerOrderStore(Context context) {
            editor = context.getSharedPreferences("brisato_player_order", Context.MODE_PRIVATE).edit();
        }

        boolean updatePlayerOrder(String addr, int playerOrder) {
            if (addr == null) {
                return false;
            }
            editor.putInt(addr, playerOrder);
            return true;
        }

        void save() {
            editor.apply();
        }
    }

    // ---------------------------------------------------------------- exchange

    @Override
    public ExchangeService getExchangeService() {
        return eventForwarder;
    }

    @Override
    public ExchangeHostManager getExchangeHost() {
        return exchangeHost;
    }

    final List getVirtualDeviceList() {
        return stateHandler.getVirtualDeviceList();
    }

    /**
     * A player relayed from an exchange client becomes a virtual device; a Brisato driver also
     * tells its service.
     */
    final void bindExchangePlayer(byte playerOrder, ExchangeUnit unit, boolean isBrisatoDriver) {
        for (Iterator it = getVirtualDeviceList().iterator(); it.hasNext();) {
            BTDevice device = (BTDevice) it.next();
            if (device.getPlayerOrder() == playerOrder && unit.getId().equals(device.tag)) {
                return;
            }
        }
        BTDevice device = new BTDevice();
        device.setDeviceAddr("ex:" + unit.getId());
        device.setDeviceName(unit.getAppName());
        device.setPlayerOrder(playerOrder);
        device.setState(1);
        device.setConnected(true);
        device.setConnectTime(System.currentTimeMillis());
        device.tag = unit.getId();
        stateHandler.addVirtualDevice(device);
        stateHandler.refreshList(isBrisatoDriver, device);
    }

    /**
     * The virtual devices of a player whose exchange client has gone.
     */
    final void disconnectPlayer(int playerOrder) {
        for (Iterator it = getVirtualDeviceList().iterator(); it.hasNext();) {
            BTDevice device = (BTDevice) it.next();
            if (device.getPlayerOrder() == playerOrder) {
                stateHandler.addDevice(device);
                device.setState(3);
                device.setConnected(false);
                runOnWorkThread(new DeviceStateTask(playerOrder, 3, device));
            }
        }
    }

    // ---------------------------------------------------------------- driver

    @Override
    public void handlePushViewRes(int res, int pushId) {
        if (recomdService != null) {
            recomdService.handlePushData(pushId, res == 1);
        }
    }

    /**
     * The attempt to bind a driver is over: devices are set up and the listeners told.
     */
    private void finishConnect(final boolean connected) {
        serviceReady = true;
        updateSdkState();
        deviceIdsNameChecker.startDeviceSetup();
        runOnWorkThread(new InputDeviceRefreshTask(this));
        final OnControllerSeviceListener l = serviceListener;
        final OnSdkStateListener s = sdkStateListener;
        final int status = serviceStatus;
        runOnUiThread(() -> {
            if (s != null) {
                s.onSdkStateChanged(status);
            }
            if (l != null) {
                l.onControllerServiceReady(connected);
            }
        });
    }

    /**
     * What the driver services call. Input goes through the same paths as the app's own.
     */
    private final class DriverCallback implements ServiceCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onNoUnits() {
            serviceStatus = -1;
            finishConnect(false);
        }

        @Override
        public void onConnectionState(int state) {
            serviceStatus = state;
            driverConnected = state == 1 && !closed;
            if (driverConnected) {
                try {
                    serviceVersion = serviceDelegate.getServiceVersion();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            finishConnect(driverConnected);
        }

        @Override
        public void onKeyEvent(ControllerKeyEvent[] events) {
            dispatchKeyEvents(events);
        }

        @Override
        public void onStickEvent(StickEvent[] events) {
            handleStickEvents(true, events);
        }

        @Override
        public void onControllerStateChange(int playerOrder, int state, BTDevice device) {
            refreshDevices(false, device);
        }

        @Override
        public void onBluetoothStateChange(final int state) {
            final OnStateListener l = stateListener;
            if (l != null && enabled) {
                runOnUiThread(() -> l.onBluetoothStateChanged(state));
            }
        }

        @Override
        public void onErrorReportReady(int code, String report) {
            GlobalLog.w("DRIVER ERROR REPORT " + code + ": " + report);
        }

        @Override
        public void onError(String error) {
            GlobalLog.e("DRIVER ERROR: " + error);
        }

        @Override
        public int isEnable() {
            return enabled ? 1 : 0;
        }

        @Override
        public int isIME() {
            return 0;
        }

        @Override
        public String getPackageName() {
            return mContext.getPackageName();
        }

        @Override
        public void onAccEvent(AccEvent[] events) {
            handleAccEvents(events);
        }

        @Override
        public void onGyroEvent(GyroEvent[] events) {
            handleGyroEvents(events);
        }

        @Override
        public void onKeyStateUpdate(int index, int[] states) {
            GlobalLog.v("KEY STATE UPDATE: " + index + " " + Arrays.toString(states));
        }

        @Override
        public void onInputViewResult(String text, int flag) {
            GlobalLog.v("INPUT VIEW RESULT: " + text + " " + flag);
        }

        @Override
        public void onVirtualServiceState(int state) {
            GlobalLog.v("VIRTUAL SERVICE STATE: " + state);
        }

        @Override
        public void onExternalDeviceUpdate(BTDevice[] devices) {
            refreshDevices(false, null);
        }

        @Override
        public void setCursorModeForce(boolean enable) {
            cursorDelegate.running = enable;
        }

        /**
         * This SDK holds no token.
         */
        @Override
        public String getToken() {
            return "";
        }

        @Override
        public boolean isCursorReady() {
            return cursorManager.cursorReady;
        }

        @Override
        public boolean isEnableLR2() {
            return false;
        }

        /**
         * Pixels per scroll step and ms between steps; values of 0 or less are ignored.
         */
        @Override
        public void onCursorSpeedChanged(int sensitivity, int interval) {
            if (sensitivity > 0) {
                cursorManager.sensitivity = sensitivity;
            }
            if (interval > 0) {
                cursorManager.interval = interval;
            }
        }

        /**
         * Shown (1 or 0), x and y of the cursor.
         */
        @Override
        public int[] getCurrentCursorState() {
            WindowCursorService cursor = cursorManager;
            boolean show = cursor.isCursorShow();
            return new int[] {show ? 1 : 0, show && cursor.layoutParams != null ? cursor.layoutParams.x : 0,
                    show && cursor.layoutParams != null ? cursor.layoutParams.y : 0};
        }

        @Override
        public boolean isCursorShow() {
            return cursorManager.isCursorShow();
        }

        @Override
        public int getEnterKeyCode() {
            return enterKeyCode;
        }

        @Override
        public void onMotionSenseDataChanged(Bundle bundle) {
            GlobalLog.v("MOTION SENSE DATA: " + bundle);
        }

        @Override
        public Bundle getState() {
            return cursorState.getSendBundle();
        }

        /**
         * Command 29 is a key (action, keycode, player) and 30 a stick motion to inject: the
         * commands the SDK itself sends the driver.
         */
        @Override
        public void onRevCtrlCmd(Bundle bundle) {
            CtrlCommand cmd = new CtrlCommand(bundle);
            if (cmd.getCmd() == 29) {
                dispatchKeyEvents(new ControllerKeyEvent[] {new ControllerKeyEvent(cmd.getInt("action"),
                        cmd.getInt("keycode"), cmd.getInt("player"))});
            } else if (cmd.getCmd() == 30 && cmd.getMotionEvent() != null) {
                injectMotionEvent(cmd.getMotionEvent(), 0);
            }
        }

        @Override
        public void onTouchEvent(Bundle bundle) {
            GlobalLog.v("TOUCH EVENT: " + bundle);
        }

        @Override
        public void onMouseEvent(Bundle bundle) {
            ControllerHelper data = new ControllerHelper(bundle);
            if (data.getInputEvent() instanceof MotionEvent) {
                MouseEvent event = new MouseEvent((MotionEvent) data.getInputEvent());
                event.setPlayerOrder(data.getInt("player"));
                dispatchMouseEvent(event);
            }
        }

        @Override
        public Bundle[] getBundleData(Bundle bundle) {
            return null;
        }

        @Override
        public void onSpecicalEvent(Bundle bundle) {
            dispatchSpec(bundle, true);
        }

        @Override
        public void onPoseEvent(Bundle bundle) {
            handlePoseEvent(new PoseEvent(bundle));
        }

        @Override
        public void onVoiceResult(final Bundle bundle) {
            final OnVoiceListener l = voiceListener;
            if (l != null && enabled) {
                runOnUiThread(() -> l.onVoiceResult(bundle));
            }
        }

        @Override
        public void onBodyEvent(Bundle bundle) {
            final BodyEvent event = new BodyEvent(bundle);
            final OnBodyEventListener l = bodyEventListener;
            if (l != null && enabled) {
                runOnUiThread(() -> l.onBodyEvent(event));
            }
        }

        @Override
        public void onSkeletonHand(Bundle bundle) {
            final SkeletonHand hand = new SkeletonHand(bundle);
            final OnSkeletonHandListener l = handListener;
            if (l != null && enabled) {
                runOnUiThread(() -> l.onSkeletonHand(hand));
            }
        }
    }
}
