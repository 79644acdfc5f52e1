/*
 * Holds the SDK's runtime state in private fields and mirrors each change into the inherited
 * store. Each setter assigns its field, then passes the same value to setInt, setBoolean,
 * setString or setFloat under a fixed string key, so both copies hold the same value after the
 * call. No getters appear here, so toString is the only place that reads the fields back. Setters
 * for app identity, screen size, cursor position and the input options lock on the instance; the
 * others do not.
 */
package com.brisato.lib.controller;

/**
 * 当前SDK状态
 */
public final class SdkState extends ParamStore {

    /**
     * SDK状态是否有效
     */
    private boolean isValid = false;

    /**
     * 当前SDK版本号
     */
    private int sdkVersion;

    /**
     * 是否在输入法状态
     */
    private boolean isIme = false;

    /**
     * app包名
     */
    private String packageName;

    /**
     * app版本号
     */
    private int appVersionCode;

    /**
     * app名字
     */
    private String appName;

    /**
     * 当前Activity名
     */
    private String activity;

    /**
     * app版本名
     */
    private String appVersionName;

    /**
     * 是否自动调用展示引导
     */
    private boolean autoGameGuide;

    /**
     * 是否自动发送KEYUP事件
     */
    private boolean autoKeyUp;

    /**
     * 是否运行全屏模式
     */
    private boolean fullScreen;

    /**
     * 是否是谷歌标准
     */
    private boolean googleStand;

    /**
     * 是否是Nibiru游戏
     */
    private boolean brisato = false;

    /**
     * SDK工作模式
     */
    private int sdkMode;

    /**
     * SDK是否使能
     */

    private boolean enable;

    /**
     * 游戏引导是否展示
     */
    private boolean gameGuideShow = false;

    /**
     * 是否允许系统按钮的使用
     */
    private boolean enableSysKey = false;

    /**
     * Starts false and changes only through setGameGuideReady, which also writes it under
     * is_game_guide_ready.
     */
    private boolean gameGuideReady = false;

    /**
     * Starts false and changes only through setRemoteGame, which writes it under is_remote_game.
     */
    private boolean remoteGame = false;

    /**
     * 是否由SDK处理谷歌游戏
     */

    private boolean sdkHandleGoogle = false;

    /**
     * 是否处于锁定模式
     */
    private boolean lockPlayer = false;

    /**
     * 是否使能事件监听
     */
    private boolean enableListener = true;
    
    /**
     * 是否使能LR2
     */
    private boolean enableLr2 = false;
    
   /**
    * 确认键值
    */
    
    private int enterKey = -1;
    
   /**
    * token值
    */
    
    private String token="";

    /**
     * 是否使能鼠标显示
     */
    private boolean mouseShow = false;

    /**
     * 屏幕坐标系最大高度
     */
    private int maxH;

    /**
     * 屏幕坐标系最大宽度
     */
    private int maxW;

    /**
     * 屏幕密度
     */
    private float density;

    /**
     * 鼠标的当前位置X
     */
    private int currentX;

    /**
     * 鼠标的当前位置Y
     */
    private int currentY;

    /**
     * 是否启用DPAD
     */
    private boolean dpadStart;

    /**
     * 是否启用连发
     */
    private boolean continueStart;

    /**
     * 是否启用摇杆模拟
     */
    private boolean stickSimStart;

    /**
     * 摇杆模拟的键值数目
     */
    private int stickSimKeyNum;

    /**
     * 连发的时间间隔
     */
    private int continueInterval;

    /**
     * 是否是vr模式启动
     */
    private boolean isVRMode = false;

    /**
     * 是否是触屏游戏
     */
    private boolean touchGame = false;

    /**
     * 更新SDK版本
     */
    public void setSdkVersion(int value) {
        // The field and the store key sdkversion are written together with the same int, so
        // toString and the store agree.
        sdkVersion = value;
        setInt("sdkversion", value);
    }

    /**
     * 设置输入状态
     */
    public void setIME(boolean value) {
        isIme = value;
        // Written under the key isime; the setter's name uses IME while the field uses isIme.
        setBoolean("isime", value);
    }

    /**
     * 设置包名
     */
    public synchronized void setPackageName(String pack) {
        this.packageName = pack;
        // The value goes to setString under the key package exactly as passed, with no null or
        // empty check.
        setString("package", pack);
    }

    /**
     * 设置当前Activity名
     */
    public void setActivity(String activity) {
        this.activity = activity;
        // Unlike the app identity setters around it, this one is not synchronized, so it does not
        // take the instance lock.
        setString("activity", activity);
    }

    /**
     * 设置应用版本号
     */
    public synchronized void setAppVersionCode(int ver) {
        this.appVersionCode = ver;
        // Written under app_version_code; any int is accepted without a range check.
        setInt("app_version_code", ver);
    }

    /**
     * 设置APP名
     */
    public synchronized void setAppName(String name) {
        this.appName = name;
        setString("app_name", name);
    }

    /**
     * 设置APP版本名
     */
    public synchronized void setAppVersionName(String verName) {
        this.appVersionName = verName;
        setString("app_version_name", verName);
    }

    /**
     * 设置APP是否自动展示游戏引导
     */
    public synchronized void setAutoGameGuide(boolean flag) {
        this.autoGameGuide = flag;
        // Written under is_auto_game_guide; this flag has no initializer, so it reads false until
        // the first call.
        setBoolean("is_auto_game_guide", flag);
    }

    /**
     * 设置APP是否自动调用发送KEYUP的事件
     */
    public synchronized void setAutoKeyUp(boolean flag) {
        this.autoKeyUp = flag;
        setBoolean("is_auto_key_up", flag);
    }

    /**
     * 设置是否全屏模式
     */
    public synchronized void setFullScreenMode(boolean flag) {
        this.fullScreen = flag;
        // Written under is_full_screen; the field is called fullScreen and is printed as
        // isFullScreenMode by toString.
        setBoolean("is_full_screen", flag);
    }

    /**
     * 设置是否是谷歌标准
     */
    public synchronized void setGoogleStand(boolean flag) {
        this.googleStand = flag;
        setBoolean("is_google_stand", flag);
    }

    /**
     * 设置SDK工作模式
     */
    public void setSdkMode(int mode) {
        this.sdkMode = mode;
        // Accepts any int and writes it under sdk_mode; this class checks no allowed values.
        setInt("sdk_mode", mode);
    }

    /**
     * 设置SDK是否使能
     */
    public synchronized void setEnable(boolean enable) {
        this.enable = enable;
        // Synchronized like the app identity setters, so it takes the same instance lock as they
        // do.
        setBoolean("enable", enable);
    }

    /**
     * 设置是否是Nibiru游戏
     */
    public void setBrisato(boolean isBrisato) {
        this.brisato = isBrisato;
        // Written under is_brisato; the field starts false.
        setBoolean("is_brisato", isBrisato);
    }

    /**
     * 设置游戏引导是否显示中
     */
    public void setGameGuideShow(boolean gameGuideShow) {
        this.gameGuideShow = gameGuideShow;
        setBoolean("is_game_guide_show", gameGuideShow);
    }

    public void setEnableTouchGame(boolean b) {
        this.touchGame = b;
        // The key is written from the field just assigned, which holds the same value as b.
        setBoolean("is_touch_game", touchGame);
    }

    /**
     * 设置是否允许系统按键
     */
    public void setEnableSysKey(boolean enableSysKey) {
        this.enableSysKey = enableSysKey;
        setBoolean("enable_sys_key", enableSysKey);
    }

    /**
     * 设置游戏引导是否准备好了
     */
    public void setGameGuideReady(boolean gameGuideReady) {
        this.gameGuideReady = gameGuideReady;
        // This flag is set separately from gameGuideShow; neither setter touches the other flag.
        setBoolean("is_game_guide_ready", gameGuideReady);
    }

    /**
     * 设置游戏是否远程游戏
     */
    public void setRemoteGame(boolean remoteGame) {
        this.remoteGame = remoteGame;
        setBoolean("is_remote_game", remoteGame);
    }

    /**
     * 设置是否由SDK处理谷歌游戏
     */
    public void setSdkHandleGoogle(boolean sdkHandleGoogle) {
        this.sdkHandleGoogle = sdkHandleGoogle;
        setBoolean("is_sdk_handle_google", sdkHandleGoogle);
    }

    public void setVRMode(boolean isVRMode) {
        this.isVRMode = isVRMode;
        setBoolean("is_vr_mode", isVRMode);
    }

    /**
     * 设置是否锁定模式
     */
    public void setLockPlayer(boolean lockPlayer) {
        this.lockPlayer = lockPlayer;

        // Logs the new value before storing it; this is the only setter here that does anything
        // beyond the field and the store.
        GlobalLog.v("set player mode in sdk: " + lockPlayer);

        setBoolean("is_lock_player", lockPlayer);
    }

    /**
     * 设置是否使能事件监听
     */
    public void setEnableListener(boolean enableListener) {
        this.enableListener = enableListener;
        // Starts true, unlike the other boolean flags that have initializers here, which all start
        // false.
        setBoolean("enable_listener", enableListener);
    }

    /**
     * 设置是否使能LR2
     */
    public void setEnableLr2(boolean enableLr2) {
        this.enableLr2 = enableLr2;
        setBoolean("enable_lr2", enableLr2);
    }

    /**
     * 设置确认键值
     */
    public void setEnterKey(int enterKey) {
        this.enterKey = enterKey;
        // Starts at -1 until set; the new value is written under enter_key exactly as passed.
        setInt("enter_key", enterKey);
    }

    /**
     * 设置token值
     */
    public void setToken(String key) {
        this.token = key;
        // The field starts as an empty string, so toString prints nothing after token= until this
        // is called.
        setString("token", key);
    }

    /**
     * 设置屏幕的最大高度
     */
    public synchronized void setMaxH(int maxH) {
        this.maxH = maxH;
        // Height and width are set by separate calls, each taking the lock on its own, so they are
        // never updated as one step.
        setInt("max_h", maxH);
    }

    /**
     * 设置屏幕的最大宽度
     */
    public synchronized void setMaxW(int maxW) {
        this.maxW = maxW;
        setInt("max_w", maxW);
    }

    /**
     * 设置屏幕的密度
     */
    public void setDensity(final float den) {
        this.density = den;
        // The only setter here that uses setFloat; it is not synchronized, unlike the size
        // setters.
        setFloat("density", den);
    }

    /**
     * 设置鼠标的当前位置X
     */
    public synchronized void setCurrentX(int currentX) {
        this.currentX = currentX;
        // X and Y are set by separate synchronized calls, so a position change takes two calls.
        setInt("current_x", currentX);
    }

    /**
     * 设置鼠标的当前位置Y
     */
    public synchronized void setCurrentY(int currentY) {
        this.currentY = currentY;
        setInt("current_y", currentY);
    }

    /**
     * 设置鼠标是否显示
     */
    public synchronized void setMouseShow(boolean show) {
        this.mouseShow = show;
        // Written under mouse_show; the field starts false, so the cursor is reported as hidden
        // until this is called.
        setBoolean("mouse_show", show);
    }

    /**
     * 设置是否启用DPAD
     */
    public synchronized void setDpadStart(boolean dpad) {
        this.dpadStart = dpad;
        setBoolean("is_dpad_start", dpad);
    }

    /**
     * 设置是否启用连发
     */
    public synchronized void setContinueStart(boolean continueStart) {
        this.continueStart = continueStart;
        setBoolean("is_continue_start", continueStart);
    }

    /**
     * 设置是否启用摇杆模拟
     */
    public synchronized void setStickSimStart(boolean stickSimStart) {
        this.stickSimStart = stickSimStart;
        setBoolean("is_sticksim_start", stickSimStart);
    }

    /**
     * 设置摇杆模拟的键值数目
     */
    public synchronized void setStickSimKeyNum(int stickSimKeyNum) {
        this.stickSimKeyNum = stickSimKeyNum;
        // Written under sticksim_keynum as passed; no bound is checked against the stick
        // simulation flag.
        setInt("sticksim_keynum", stickSimKeyNum);
    }

    /**
     * 设置连发的时间间隔
     */
    public synchronized void setContinueInterval(int continuesInterval) {
        this.continueInterval = continuesInterval;
        // The parameter and key are spelled with continues, while the field is continueInterval
        // and toString prints continueInterval.
        setInt("continues_interval", continuesInterval);
    }

    @Override
    public final String toString() {
        // The entries isHostControl and mouseCtrlMode are the fixed literals false and 0 rather
        // than fields. Every other entry prints a field directly, with activityName printed last
        // before the closing bracket.
        final StringBuilder builder = new StringBuilder();
        builder.append("SdkState [");
        builder.append("isValid=")
                .append(isValid)
                .append(", ")
                .append("sdkVersion=")
                .append(sdkVersion)
                .append(", ")
                .append("isIME=")
                .append(isIme)
                .append(", ")
                .append("packageName=")
                .append(packageName)
                .append(", ")
                .append("appVersionCode=")
                .append(appVersionCode)
                .append(", ")
                .append("appName=")
                .append(appName)
                .append(", ")
                .append("appVersionName=")
                .append(appVersionName)
                .append(", ")
                .append("isAutoGameGuide=")
                .append(autoGameGuide)
                .append(", ")
                .append("isAutoKeyUp=")
                .append(autoKeyUp)
                .append(", ")
                .append("isFullScreenMode=")
                .append(fullScreen)
                .append(", ")
                .append("isGoogleStand=")
                .append(googleStand)
                .append(", ")
                .append("sdkMode=")
                .append(sdkMode)
                .append(", ")
                .append("isEnable=")
                .append(enable)
                .append(", ")
                .append("isBrisato=")
                .append(brisato)
                .append(", ")
                .append("isGameGuideShow=")
                .append(gameGuideShow)
                .append(", ")
                .append("isEnableSysKey=")
                .append(enableSysKey)
                .append(", ")
                .append("isGameGuideReady=")
                .append(gameGuideReady)
                .append(", ")
                .append("isRemoteGame=")
                .append(remoteGame)
                .append(", ")
                .append("isSDKHandleGooleMode=")
                .append(sdkHandleGoogle)
                .append(", ")
                .append("isLockPlayer=")
                .append(lockPlayer)
                .append(", ")
                .append("isHostControl=")
                .append(false)
                .append(", ")
                .append("isEnableListener=")
                .append(enableListener)
                .append(", ")
                .append("isEnableLR2=")
                .append(enableLr2)
                .append(", ")
                .append("enterCode=")
                .append(enterKey)
                .append(", ")
                .append("token=")
                .append(token)
                .append(", ")
                .append("isMouseShow=")
                .append(mouseShow)
                .append(", ")
                .append("maxH=")
                .append(maxH)
                .append(", ")
                .append("maxW=")
                .append(maxW)
                .append(", ")
                .append("density=")
                .append(density)
                .append(", ")
                .append("currentX=")
                .append(currentX)
                .append(", ")
                .append("currentY=")
                .append(currentY)
                .append(", ")
                .append("mouseCtrlMode=")
                .append(0).append(", ").append("isDpadStart=").append(dpadStart).append(", ").append("isContinuesStart=")
                .append(continueStart).append(", ").append("isStickSimStart=").append(stickSimStart).append(", ")
                .append("stickSimKeyNum=").append(stickSimKeyNum).append(", ").append("continueInterval=")
                .append(continueInterval).append(", ").append("isVRMode=").append(isVRMode).append(", ")
                .append("isEnableTouch=").append(touchGame).append(", ").append("activityName=").append(activity)
                .append("]");
        return builder.toString();
    }
}
