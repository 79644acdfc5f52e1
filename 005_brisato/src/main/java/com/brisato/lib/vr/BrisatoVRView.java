/*
 * A GLSurfaceView that hosts VR rendering. At construction it picks one of two setups: the
 * cardboard path, where the service wraps the app renderer, or the default path, where the inner
 * ViewRenderer drives each frame. Each frame, ViewRenderer asks BrisatoVRService for a head pose,
 * brackets every eye's drawing with preDrawEye and postDrawEye, and lets the app renderer draw. It
 * can also add a textured gaze dot, a camera preview, a UI layer and overlay or render-layer
 * framebuffers, and it can read pixels back so saveBitmapListener can write PNGs. The rendererSet
 * flag tracks whether a GL thread exists and decides whether queued work runs inline or on that
 * thread, and it gates GLSurfaceView's pause and resume. Teardown is split: onDestroy only drops
 * references, while GL objects are freed by surfaceDestroyInGL, which renderDestroy queues.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brisato.audio360.BrisatoAudio360Engine;
import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.listener.NVRHeadRotationListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.model.BrisatoMatrixState;
import com.brisato.lib.vr.model.BrisatoTexture2DUI;
import com.brisato.lib.vr.model.BrisatoTextureRect;
import com.brisato.lib.vr.model.BrisatoVRUILayer;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.unity.BrisatoUnityNotification;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.lib.vr.video.BrisatoVideoCapture;
import com.brisato.vrconfig.NVRConfig;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BrisatoVRView extends GLSurfaceView {

	public static final String TAG = "ccc";
	/**
	 * Read from the service in onSurfaceCreated (true when getNVRTest() is 1). When true, the
	 * per-eye app drawing, camera preview, gaze dot and UI layer are skipped, but preDrawEye and
	 * postDrawEye still run for each eye.
	 */
	private boolean nvrTestMode = false;

	/**
	 * When true and the service reports no DTR support, onDrawFrame skips the whole VR pipeline
	 * and only an NVRStereoRenderer4 gets onDrawFrame.
	 */
	private boolean directRenderToScreen = false;
	
	protected BrisatoVRService mBrisatoVRService;
    /**
     * True once a renderer has been passed to GLSurfaceView.setRenderer, which is what creates the
     * GL thread. While false, queueEvent runs work on the caller's thread, and onPause and
     * onResume skip the GLSurfaceView calls that need that thread. Detaching resets it to false.
     */
    private boolean rendererSet = false;
    /**
     * App renderer that ViewRenderer delegates to on the default path; the cardboard path hands
     * its renderer to the service instead and leaves this null.
     */
    NVRRenderer renderer;
    /**
     * Copy kept by setEnableMultiView; onDrawFrame branches on this field, not on the service's
     * own flag.
     */
    boolean enableMultiView = false;
    /**
     * paused and resumed make repeated onPause or onResume calls return early until the opposite
     * call has run.
     */
    boolean paused = false;
	private ViewRenderer defaultRenderer;
	private Gaze gaze;

	private boolean vrEnabled = false;
	private boolean detached = false;
	private boolean killProcessOnDetach = false;

	private NVRHeadRotationListener headRotationListener;

	/**
	 * Cached from the service on first use and cleared in onPause so it is fetched again after
	 * resuming. onDrawFrame uses [0] and [1] as width and height and [2] and [3] as framebuffer
	 * ids.
	 */
	int[] renderLayerParams;

	private boolean resumed = false;
	/**
	 * Incremented once per onDrawFrame and stamped on both eyes; setTrackingMode refuses changes
	 * once it passes 10.
	 */
	private long frameId;
	private EGLConfig mConfig;
	
	private boolean syncBufferStarted = false;

	/**
	 * Holds the eye viewport (x, y, width, height) captured after preDrawEye, only while the sync
	 * buffer is on; entries 2 and 3 size the pixel readback.
	 */
	private int[] viewportBuffer = new int[4];

	private SyncBufferThread syncBufferThread;

	/**
	 * Counter for saved PNG names, so successive saves become 0.png, 1.png and so on.
	 */
	private int index = 0;

	private OverlayUI overlayUI;
    public void enableTranslucent() {
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.setZOrderOnTop(true);
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setTranslucentEnable(true);
        }
    }

    /**
     * Receives pixel buffers while the sync buffer is on (registered in startSyncBuffer, removed
     * in stopSyncBuffer). It reads int pixels plus width and height from the event map, swaps two
     * channels of each pixel, flips the rows and saves the result as a PNG under
     * sdcard/sync_bitmap.
     */
    private BrisatoEventListener saveBitmapListener = new BrisatoEventListener() {
        @Override
        public String[] receivedEventTypes() {
            return new String[]{"e_sbr"};
        }
        @Override
        public void handleEvent(BrisatoEvent event) {
            int[] data = (int[]) event.getObjDataMap().get("data");
            int mWidth = (int) event.getObjDataMap().get("width");
            int mHeight = (int) event.getObjDataMap().get("height");
            int[] soure = new int[mWidth * mHeight];
            int k = 0;
            for (int j = 0; j < mHeight; j++) {
                for (int i = 0; i < mWidth; i++) {
                    int pix = data[i + j * mWidth];
                    // Worked example: pix 0x11223344 gives pr 0x22; the line below keeps
                    // 0x11003300, adds 0x440000 and then 0x22, giving 0x11443322.
                    int pr = (pix >> 16) & 0xff;
                    // swap red and blue channels, keep alpha and green
                    pix = (pix & ~0xff00ff) | ((pix << 16) & 0xff0000) | pr;
                    // k always equals j, so row j lands at row mHeight-1-j, which turns the
                    // bottom-first rows from glReadPixels upright; with mHeight 3, row 0 goes to
                    // row 2.
                    soure[i + (mHeight - k - 1) * mWidth] = pix;
                }
                k++;
            }
            String name = index + ".png";
            index++;
            Bitmap b = Bitmap.createBitmap(soure, mWidth, mHeight, Bitmap.Config.ARGB_8888);

            NVRUtils.saveBitmap("sdcard/sync_bitmap/" + name, b);
        }
    };

    public BrisatoVRView(Context context) {
		super(context);
		setupVR(context);
	}

    public BrisatoVRView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupVR(context);
	}

    public BrisatoVRView(Context context, Activity activity) {
        super(context);
        setupVR(context);
    }

    /**
     * Shared by every constructor: initialises the SDK, logs the app's version, then builds the
     * service through one of two paths. The chosen service is then handed to video capture and to
     * a new OverlayUI.
     */
    private void setupVR(Context context) {
		BrisatoVR.initSdk(context);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            BrisatoVR.logDebug("App Ver [" + packageInfo.versionName + " Base " + packageInfo.versionCode + "]" + packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            BrisatoVR.logDebug("NameNotFoundException: " + e.getLocalizedMessage());
        }
        if (AppCheckHelper.useCardboardSdk) {
			setupCardboardService(context);
		} else {
			init(context);
		}
		// Both branches above assign mBrisatoVRService, so these receive the chosen service.
		BrisatoVideoCapture.getInstance().setBrisatoVRService(mBrisatoVRService);
		overlayUI = new OverlayUI(mBrisatoVRService);
	}

	/**
	 * Cardboard setup. It throws unless the activity declares the NVR category. When checkEnv
	 * fails, the service's VR state is turned off. No EGL config chooser is set here, unlike init,
	 * and the Gaze made here is not given the service.
	 */
	private void setupCardboardService(Context context) {
		if(!AppCheckHelper.hasNvrCategory(context)){
			throw new IllegalArgumentException("Context is Activity -> " + (context instanceof Activity) + "\nTHE CATEGORY CHECK FAILED: " +
					" com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
		}
		vrEnabled = AppCheckHelper.checkEnv(context);
		mBrisatoVRService = BrisatoVR.getBrisatoVRServiceForCardboard(context, this);
		if(!vrEnabled){
			mBrisatoVRService.setVRState(false);
		}

		mBrisatoVRService.setSurfaceView(this);

		if(context instanceof Activity){
			mBrisatoVRService.setActivity((Activity)context);
		}
		
		gaze = new Gaze();


		// GLSurfaceView requires the client version to be set before setRenderer, which
		// setNVRRenderer calls later.
		setEGLContextClientVersion(2);
		// Keeps the EGL context across pauses when NVRUtils.getAndroidVersion() reports 11 or
		// more, so GL objects need not be rebuilt on resume.
		if (NVRUtils.getAndroidVersion() >= 11){
			setPreserveEGLContextOnPause(true);
		}
	}

	/**
	 * Bit sizes in the order red, green, blue, alpha, depth, stencil. init uses them only when
	 * exactly six are returned, so an override returning null or another length falls back to
	 * 8,8,8,8,16,0.
	 */
	public int[] getEGLConfigList(){
		return new int[]{8,8,8,8,16,0};
	}
	/**
	 * Default (non-cardboard) setup: GL ES 2 context, EGL config, service lookup, and a Gaze wired
	 * to that service. It does not install a renderer; setNVRRenderer does that.
	 */
	private void init(Context context){

		BrisatoVR.logDebug("BrisatoVRView.init."+this.hashCode());
		
		setEGLContextClientVersion(2);
		int[] config = getEGLConfigList();
		if (null != config && 6 == config.length){
			setEGLConfigChooser(config[0], config[1], config[2], config[3],config[4] ,config[5]);
		}else{
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		}
		mBrisatoVRService = BrisatoVR.getBrisatoVRService(context);

		mBrisatoVRService.setSurfaceView(this);
		
		if(context instanceof Activity){
			mBrisatoVRService.setActivity((Activity)context);
		}

        gaze = new Gaze();
        gaze.setBrisatoVRService(mBrisatoVRService);
    }

	/**设置系统vr模式
	 */
	public void setSystemVRMode(int mode){
		if(mBrisatoVRService !=null){
			mBrisatoVRService.setSystemVRMode(mode);
		}
	}

	
	/**
	 * 
	 * 注册N键监听
	 * 
	 * */
	public void regHandleNKey(int nKeyCode){

		if(mBrisatoVRService !=null){
			mBrisatoVRService.regHandleNKey(nKeyCode);
		}else{
			Log.e(TAG,"regHandleNKey failed, mBrisatoVRService is null ,"+nKeyCode);
		}
	}

	public BrisatoVRService getBrisatoVRService() {
		return mBrisatoVRService;
	}


    /**
     * Installs rendering; must be called before the view can draw. On the cardboard path only the
     * first call that succeeds counts; a null result from the service leaves rendererSet false, so
     * a later call can retry. On the default path ViewRenderer is installed only once, because
     * GLSurfaceView.setRenderer may be called only once. Later calls just replace the renderer
     * field that ViewRenderer reads.
     */
    public void setNVRRenderer(NVRRenderer nvrRenderer) {
		if (AppCheckHelper.useCardboardSdk) {
			if (rendererSet) {
				Log.d("ccc", "useCardboardSDK && hasRender seted");
				return;
			} else {
				if (null == mBrisatoVRService) {
					return; 
				}
				mBrisatoVRService.setVRView(this);
				GLSurfaceView.Renderer cardboardRenderer = mBrisatoVRService.setRenderer(nvrRenderer);
				
				if(null == cardboardRenderer){// IF FAILED
					return;
				}
				
				super.setRenderer(cardboardRenderer);
				rendererSet = true;
				
				return ;
			}
		} else {
            if (null == nvrRenderer) {
                return;
            }
            // Throws only when all three hold: neither multiview variant is supported, the
            // renderer is an NVRStereoRenderer2, and multiview is enabled on the service.
            if (!isSupportMultiView() && !isSupportMultiView2() && nvrRenderer instanceof NVRStereoRenderer2 && isEnableMultiView()) {
                throw new IllegalArgumentException("\nNVR RENDERER CHECK FAILED: MultiView is NOT SUPPORT but SET A MultiView Renderer!!\n");
            }
            // This check is what allows onDrawFrame to cast the renderer to NVRStereoRenderer2 in
            // its multiview branch.
            if (isEnableMultiView() && !(nvrRenderer instanceof NVRStereoRenderer2)) {
                throw new IllegalArgumentException("\nNVR RENDERER CHECK FAILED: MultiView is ONLY supported by NVRStereoRenderer2 !!\n");
            }
            renderer = nvrRenderer;
            if (mBrisatoVRService != null) {
                mBrisatoVRService.setVRView(this);
            }
            if (null == defaultRenderer) {
                defaultRenderer = new ViewRenderer();
                setRenderer(defaultRenderer);
            }

            rendererSet = true;
        }
    }


	/**
	 * Same behaviour as the queueEvent override below; renderDestroy and surfaceDestroyed use this
	 * name.
	 */
	public void queueEvent2(Runnable r) {
		if(!rendererSet){
			r.run();
		}else{
			super.queueEvent(r);
		}
	}
	
	@Override
	public void queueEvent(Runnable r) {
		if(!rendererSet){
			r.run();
		}else{
			super.queueEvent(r);
		}
	}
	
	
	/**开启视频模式
	 * 
	 * */
	public void startVideoMode(){
		
		if(mBrisatoVRService !=null){
			mBrisatoVRService.startVideoMode();
		}
		
	}
	
	public void stopVideoMode(){
		if(mBrisatoVRService !=null){
			mBrisatoVRService.stopVideoMode();
		}
	}

    public boolean isVideoMode() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isVideoMode();
        }
        return false;
    }

	public void setGazeDistance(float distance) {
		gaze.setDistance(distance);
	}
	
	/**
	  * 推送了新的video frame数据之后，调用此方法
	 */
	public void notifyVideoFrameUpdate(){
		
		if(mBrisatoVRService !=null){
			mBrisatoVRService.notifyVideoFrameUpdate();
		}
	}
	
	public boolean isSupportDTR(){
		
		if(mBrisatoVRService !=null){
			return mBrisatoVRService.isSupportDTR();
		}
		
		return false;
	}

    public void setLowPowerMode(boolean enable) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setLowPowerMode(enable);
        }
    }

	/**
	 * Returns -1 when there is no service, whatever defaultKey is.
	 */
	public int getInputKey(int defaultKey){
		if(mBrisatoVRService!=null){
			return mBrisatoVRService.getInputKey(defaultKey);
		}
		return -1;
	}

    @Override
	public void onPause() {
		boolean isDirectRender = mBrisatoVRService!= null ? mBrisatoVRService.isEnableDirectRender() : false;
		Log.d("ccc", "onPause_"+isDirectRender+","+frameId+", paused "+paused+", resumed "+resumed);
		if(paused){
			Log.w("ccc", "onPause has executed!!!");
			return; 
		}
		paused = true;
		resumed = false;
		renderLayerParams = null;
		if(AppCheckHelper.useCardboardSdk){
			mBrisatoVRService.stopTracker();
		}

		if(mBrisatoVRService !=null){
            mBrisatoVRService.setIntKeyValue(64, 1);
		}
		
		if(isDirectRender){
			if(mBrisatoVRService!=null){
				mBrisatoVRService.onPause();
				if(mBrisatoVRService.isEnableFPS()){
					mBrisatoVRService.enableFPS(false);
				}
			}
			
			if(rendererSet){
				super.onPause();
			}
		}else{
			if(rendererSet){
				super.onPause();
			}
			
			if(mBrisatoVRService!=null){
				mBrisatoVRService.onPause();
				if(mBrisatoVRService.isEnableFPS()){
					mBrisatoVRService.enableFPS(false);
				}
			}
		}

		Log.d("ccc", "onPause_finish");
	}
	
	@Override
	public void onResume() {
		Log.d("ccc", "onResume,"+frameId+", paused "+paused+", resumed "+resumed);
		if(resumed){
			Log.w("ccc", "onResume has executed!!!");
			return;
		}
		
		if(mBrisatoVRService !=null){
            mBrisatoVRService.setIntKeyValue(121, 1);
		}

        resumed = true;
		paused = false;
        if(rendererSet){
            super.onResume();
        }
		
		if(mBrisatoVRService!=null){
			mBrisatoVRService.onResume();
			if(mBrisatoVRService.isEnableFPS()){
				mBrisatoVRService.enableFPS(true);
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(mBrisatoVRService !=null){
            mBrisatoVRService.onAttachWindow();
		}
		detached =false;
	}
	
	/**
	 * The flag is consumed by the next onDetachedFromWindow, which clears it before ending the
	 * process.
	 */
	public void onRequestKillProcess(boolean needKill){
		killProcessOnDetach = needKill;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mBrisatoVRService !=null){
            mBrisatoVRService.onDetachWindow();
        }
		rendererSet = false;
		if (vrUILayer != null) {
			vrUILayer.dispose();
		}
		detached = true;
		
		NVRSensor sensor = null;
		// The sensor is looked up only when one was initialised; destroyNVRSensor runs either way.
		if(BrisatoVR.isNVRSensorInited()){
			sensor = BrisatoVR.getBrisatoSensor(getContext());
		}
		
		if(sensor!=null){
			sensor.destroy();
		}
		
		BrisatoVR.destroyNVRSensor();
		
		destroySyncBuffer();
		onDestroy();

		Log.v("ccc", "=================== detached from window." + Thread.currentThread().toString());
		
		if(killProcessOnDetach){
			killProcessOnDetach = false;
			BrisatoVR.logDebug("App Request Kill Process");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * 锁定陀螺仪<p>
	 * 
	 * */
	public void lockTracker(){
		
		if(mBrisatoVRService !=null){
            mBrisatoVRService.lockTracker();
		}
	}
	
	/**
	 * 解除锁定陀螺仪<p>
	 * 
	 * */
	public void unlockTracker(){
		
		if(mBrisatoVRService !=null){
            mBrisatoVRService.unlockTracker();
		}
	}
	
	/**
	 * 锁定陀螺仪正前方<p>
	 * 
	 * */
	public void lockTrackerToFront(){
		
		if(mBrisatoVRService !=null){
            mBrisatoVRService.lockTrackerToFront();
		}
	}
	
	public String getChannel(){
		
		if(mBrisatoVRService !=null){
            return mBrisatoVRService.getChannel();
        }
		
		return "";
	}
	
	public boolean isSupportMultiView(){
		if(mBrisatoVRService !=null){
            return mBrisatoVRService.isSupportMultiView();
        }
		
		return false;
	}

    public boolean isSupportMultiView2() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isSupportMultiView2();
        }

        return false;
    }

	/**设置multiview 模式
	 * 
	 * */
	public void setEnableMultiView(boolean enableMulti){
		// The local flag changes only when a service exists, so without one multiview stays as it
		// was.
		if(mBrisatoVRService !=null){
            mBrisatoVRService.setEnableMultiView(enableMulti);
            this.enableMultiView = enableMulti;
		}
	}

    public boolean isEnableMultiView() {
        if (mBrisatoVRService != null) {
            return mBrisatoVRService.isEnableMultiView();
        }
        return false;
    }

	public Gaze getGaze() {
		return gaze;
	}

	/**
	 * True while the view itself should draw the textured gaze dot; set by showGaze and cleared by
	 * hideGaze, and both only touch it when useTexturePoint is on outside cardboard mode.
	 */
	private boolean showTexturePoint = false;
	private BrisatoTextureRect gazeTextureRect;
	private int gazeTexureId;
	private boolean useTexturePoint = false;
	/**
	 * Gaze scale per gaze.size from 0 to 4; onDrawFrame maps any size above 4 to entry 0.
	 */
	private float[] gazeTextureRectSize = new float[]{0.025f, 0.066f, 0.042f, 0.01f, 0.006f};
	/**
	 * Eye separation in metres for offsetting the gaze dot; replaced by config entry 16 when that
	 * value is strictly between 0.055 and 0.07.
	 */
	private float ipd = 0.064f;

	/**
	 * Returns false when there is no service. With texture points on, outside cardboard mode, it
	 * hides the service's own gaze and returns true, so the dot is drawn only by onDrawFrame;
	 * otherwise the service decides.
	 */
	public boolean showGaze() {

		if(mBrisatoVRService !=null){

			if (!AppCheckHelper.useCardboardSdk && useTexturePoint) {
				showTexturePoint = true;
				if (mBrisatoVRService != null) {
                    mBrisatoVRService.hideGaze();
                }
				return true;
			}
            boolean result = mBrisatoVRService.showGaze();
			return result;
		}
		
		return false;
	}

	
	/**
	 * Outside cardboard mode with texture points on, this only stops the view's dot and leaves the
	 * service untouched.
	 */
	public void hideGaze(){
		if (!AppCheckHelper.useCardboardSdk && useTexturePoint) {
			showTexturePoint = false;
			return;
		}

		if(mBrisatoVRService !=null){
			mBrisatoVRService.hideGaze();
		}
	}

	public void setGameMode(boolean enable){
		if(mBrisatoVRService != null){
            mBrisatoVRService.setGameMode(enable);
        }
	}


	private boolean cameraPreviewReady = false;

	public void setDisplayQuality(int qualityMode){
		if (mBrisatoVRService != null) {
			mBrisatoVRService.setDisplayQuality(qualityMode);
		}
	}

	public void setEnableFPS(boolean enableFPS){
		if (mBrisatoVRService != null) {
			mBrisatoVRService.setEnableFPS(enableFPS);
		}
	}

	public void switchSystemVRMode(){
        if (mBrisatoVRService != null) {
            mBrisatoVRService.switchSystemVRMode();
        }
	}

	public boolean startIntent(Intent launchIntent){
		if(mBrisatoVRService != null ){
            return mBrisatoVRService.startIntent(launchIntent);
        }
		return false;
	}

    public boolean startIntent(String uri){
        if(mBrisatoVRService != null ){
            return mBrisatoVRService.startIntent(uri);
        }
        return false;
    }

	public static final int FADE_IN = 0;
	public static final int FADE_OUT = 1;

	public void setRenderMode(int renderMode){
		if(mBrisatoVRService != null){
            mBrisatoVRService.setRenderMode(renderMode);
		}
	}

	/**
	 * Falls back to continuous rendering when there is no service.
	 */
	public int getRenderMode(int renderMode){
		if(mBrisatoVRService != null){
            return mBrisatoVRService.getRenderMode();
		}else{
			return GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		}
	}

	public void requestRender(){
		if(mBrisatoVRService != null){
            mBrisatoVRService.requestRender();
        }
	}

	public float[] getNVRConfigArray() {
		if (mBrisatoVRService != null) {
			return mBrisatoVRService.getNVRConfigArray();
		}else{
			return new float[]{};
		}
	}

	/**
	 * Fade effects are reported as unsupported; the fade methods below have empty bodies or return
	 * fixed values.
	 */
	public boolean isSupportFadeEffects() {
		return false;
	}

	/**
	 * Reports level 1 when there is no service.
	 */
	public int getAPILevel() {
		if (null == mBrisatoVRService) return 1;
		return mBrisatoVRService.getAPILevel();
	}

	public void setOptMode(boolean optMode) {
		if (null == mBrisatoVRService) return;

		mBrisatoVRService.setOptMode(optMode);
	}

	public void startFadeEffects(int fadeDirection, int fadeSpeed) {
	}

	public void startFadeEffects(int i, int i2, boolean selfControl) {
	}

	public void setDistortionEnable(boolean isDistortion) {
		if (null == mBrisatoVRService) return;

		mBrisatoVRService.setDistortionEnable(isDistortion);
	}

	public boolean isDistortionEnabled() {
		// Distortion counts as enabled when there is no service.
		if (null == mBrisatoVRService) return true;
		return mBrisatoVRService.isDistortionEnabled();
	}

	public void setAlignLine(boolean alignLineEnable) {
		if (null == mBrisatoVRService) return;

		mBrisatoVRService.setAlignLine(alignLineEnable);
	}

	public boolean isAlignLine() {
		if (null == mBrisatoVRService) return false;
		return mBrisatoVRService.isAlignLine();
	}

	public void clearFadeEffects() {
	}

	public int getFadeEffectsFactor() {
		return -1;
	}

	public void selfControllFadeEffects(boolean selfControl) {
	}

	public void updateFadeEffectsFactor(int updateFactor) {
	}

	public boolean isFadeEffectsRunning() {
		return false;
	}

	/**
	 * Sets the flag that onDrawFrame reads on the GL thread, then registers the PNG listener. The
	 * worker thread is created and started on the first call. Later calls reuse the existing
	 * thread and pass true to its setPaused, while stopSyncBuffer passes false.
	 */
	public void startSyncBuffer(){

	    syncBufferStarted = true;

		BrisatoEventManager.getInstance().registerEventListener(saveBitmapListener);
		
		if (syncBufferThread == null) {
            syncBufferThread = new SyncBufferThread();
            syncBufferThread.start();
        } else {
            syncBufferThread.setPaused(true);
        }


	}

	public void stopSyncBuffer(){

	    // Acts only after a start, so repeated stops do nothing.
	    if (syncBufferStarted) {
	    	syncBufferStarted = false;
            BrisatoEventManager.getInstance().unregisterEventListener(saveBitmapListener);
            if (syncBufferThread != null) {
                syncBufferThread.setPaused(false);
            }
        }
	}
	
	/**
	 * Stops first so the listener is unregistered and readback ends before the worker thread is
	 * destroyed; called from onDetachedFromWindow.
	 */
	public void destroySyncBuffer(){
		stopSyncBuffer();
		if(syncBufferThread!=null){
			syncBufferThread.onDestroy();
		}
	}

	public void registerSensorEventListener(SensorEventListener l) {
		if (null == mBrisatoVRService) return;
		mBrisatoVRService.registerSensorEventListener(l);
	}

	public void unRegisterSensorEventListener(SensorEventListener l) {
		if (null == mBrisatoVRService) return;
		mBrisatoVRService.unRegisterSensorEventListener(l);
	}

	public void setEnableDirectRender(boolean enable) {
		if(mBrisatoVRService!=null){
			mBrisatoVRService.setEnableDirectRender(enable);
		}
	}

	public boolean isEnableDirectRender() {
		if(mBrisatoVRService!=null){
			return mBrisatoVRService.isEnableDirectRender();
		}
		return false;
	}
	
	public boolean isSupportDirectRender(){
		if(mBrisatoVRService!=null){
			return mBrisatoVRService.isSupportDirectRender();
		}

		return false;
	}
	
	public void setNVRGLStateListener(NVRGLStateListener listener){
		if(mBrisatoVRService!=null){
            mBrisatoVRService.setNVRGLStateListener(listener);
        }
	}

	public void interceptTrackerReset(boolean instercept){
		if(null == mBrisatoVRService) return;
		if(instercept){
			mBrisatoVRService.interceptTrackerResetRev();
		}else{
			mBrisatoVRService.resumeTrackerResetRev();
		}
	}

	public void setNVRTrackerListener(NVRTrackerListener l) {
		if(null != mBrisatoVRService){
            mBrisatoVRService.setNVRTrackerListener(l);
        } 
	}

	/**
	 * Without a service, in cardboard mode, the choice is stored in the static AppCheckHelper flag
	 * instead.
	 */
	public void setUseVREngine(boolean userVREngine) {
		if(null != mBrisatoVRService) {
			mBrisatoVRService.setUseVREngine(userVREngine);
		} else if (AppCheckHelper.useCardboardSdk) {
			AppCheckHelper.useVREngine = userVREngine;
		}
	}
	public void setDirectRenderToScreen(boolean direct){
		this.directRenderToScreen = direct;
	}
	private BrisatoVRUILayer vrUILayer;
	public BrisatoVRUILayer getBrisatoVRUILayer() {
		return vrUILayer;
	}

	public void setEnableDTRPolicy(boolean enable){
		if(mBrisatoVRService!=null){
            mBrisatoVRService.setEnableDTRPolicy(enable);
        }
	}
	public boolean isEnableDTRPolicy(){
		if(mBrisatoVRService!=null){
            return mBrisatoVRService.isEnableDTRPolicy();
        }
		return false;
	}
	
	public void setNVRConfig(NVRConfig config){
		if(mBrisatoVRService!=null){
            mBrisatoVRService.setNVRConfig(config);
        }
	}
	/**
	 * Only honoured during the first 10 frames: frameId counts onDrawFrame calls, so at frameId 11
	 * the call logs an error and returns. POSITION mode is also refused when the service has no
	 * 6DoF support.
	 */
	public void setTrackingMode(TrackerMode mode) {

		if (frameId > 10) {
			Log.e(TAG, "setTrackingMode failed: tracking mode can only be changed when Frame is not Draw !!! ");
			return ;
		}
		
		if (mBrisatoVRService != null) {
			if (!mBrisatoVRService.isSupport6Dof() && mode == TrackerMode.POSITION) {
				Log.e(TAG,"Not support 6dof ,but TrackerMode is POSITION!!! ");
				return;
			}
			
			mBrisatoVRService.setTrackingMode(mode);
		}
		
	}
	
	public boolean isSupport6Dof() {
		if (mBrisatoVRService != null) {
			return mBrisatoVRService.isSupport6Dof();
		}
		return false;
	}

	public boolean isDetached(){
		return detached;
	}
	
	public void setUseTexturePoint(boolean use){
		this.useTexturePoint = use;
	}
	
	public boolean isShowTexturePoint() {
		return showTexturePoint;
	}
	
	public boolean isUseTexturePoint(){
		return useTexturePoint;
	}
	
	/**
	 * The log runnable is queued before the super call; while a renderer is set it runs on the GL
	 * thread rather than inline.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		queueEvent2(new Runnable() {
			@Override
			public void run() {
				BrisatoVR.logDebug("GLSurfaceView.surfaceDestroyed."+Thread.currentThread().toString());
			}
		});
		super.surfaceDestroyed(holder);
	}

	public OverlayUI getOverlayUI() {
		return overlayUI;
	}

	/**
	 * Renderer installed on the default path. It runs on the GL thread and calls into the service
	 * and the app renderer in a fixed order for each GL callback.
	 */
	final class ViewRenderer implements Renderer{

		private BrisatoVRView outerView;
		/**
		 * Allocated on the first frame, then overwritten with copyFrom. onPreFrame gets this copy,
		 * while the head rotation listener gets the object that preDraw returned.
		 */
		private HeadInfo lastHeadInfo;
		
		ViewRenderer(){
			outerView = BrisatoVRView.this;
            lastHeadInfo = null;
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			BrisatoVR.logVerbose("GLRenderer.onSurfaceCreated");
			mConfig = config;
			String xrType = BrisatoVR.getSystemProperty("nvr.xr.type", "-1");
			xrTypeTwo = xrType.equals("2");

			BrisatoPluginManager pluginManager = BrisatoPluginManager.getInstance();
			boolean declaredMarkerPlugin = pluginManager.isDeclaredPluginId(pluginManager.getMarkerPluginId());
			if (declaredMarkerPlugin) {
				Log.d(TAG, "Marker Plugin Declared.");
				cameraPreviewPaused = false;
				cameraPreviewReady = false;
				previewTexture = new BrisatoTexture2DUI(outerView);
				oesTextureId = NVRUtils.createOESTextureID();
				cameraSurfaceTexture = new SurfaceTexture(oesTextureId);
				BrisatoEventManager.getInstance().dispatchEvent(new BrisatoEvent("e_cpsr"));
				BrisatoEventManager.getInstance().registerEventListener(cameraPreviewEventListener);

				BrisatoVR.logVerbose("createCameraPreviewSurfaceTexture");
			}

			// parseGLVersion yields major, minor and release numbers, in that order.
			int []glver = NVRUtils.parseGLVersion(gl.glGetString(GL10.GL_VERSION));
			Log.v(TAG,"======== surface created , gl ver : major="+glver[0]+",minor="+glver[1] +",rel="+glver[2]);

			if(mBrisatoVRService!=null){
				mBrisatoVRService.onSurfaceCreated();
			}
			
			if(outerView.renderer !=null){
				if(outerView.renderer instanceof NVRStereoRenderer4){
					((NVRStereoRenderer4)outerView.renderer).onGL10(gl);
				}
				outerView.renderer.onSurfaceCreated(config);
			}

            if (mBrisatoVRService != null) {
                outerView.nvrTestMode = (mBrisatoVRService.getNVRTest() == 1);
            } else {
				outerView.nvrTestMode = false;
            }

			if (mBrisatoVRService != null) {
				// The UI layer exists only when the service returns 1 for this parameter; later
				// calls to vrUILayer check for null.
				if (mBrisatoVRService.getParameterIFromJni(34) == 1) {
					vrUILayer = new BrisatoVRUILayer();
					vrUILayer.init(getContext());
				}
			}

		}
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.v(NVRLog.LOG_TAG,getContext().getPackageName()
					+"=================== surface changed: "+width+", "+height);

			BrisatoVideoCapture.getInstance().onSurfaceChanged(mConfig, width, height);

			if(mBrisatoVRService!=null){
				mBrisatoVRService.onSurfaceChanged(width, height);
			}
			if(outerView.renderer !=null){
				outerView.renderer.onSurfaceChanged(width, height);
			}
		}
		@Override
		public void onDrawFrame(GL10 gl) {
			++frameId;
			
			// Frames that arrive after onPause set the flag but before the GL thread stops are
			// cleared to opaque black instead of drawn.
			if(paused){
				Log.i("ccc", "when paused not need to do onDrawFrame");
				GLES20.glClearColor(0, 0, 0, 1);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				return;
			}

			if(mBrisatoVRService!=null && directRenderToScreen && !mBrisatoVRService.isSupportDTR()){
				if(outerView .renderer instanceof NVRStereoRenderer4){
					((NVRStereoRenderer4)outerView .renderer).onDrawFrame(gl);
				}
				return;
			}

			BrisatoVideoCapture.getInstance().onBeginDrawFrame();

			// A null pose ends the frame here, so postDraw and onFinFrame do not run for that
			// frame.
			HeadInfo headInfo = mBrisatoVRService.preDraw();
			
			if(headInfo==null){
				return;
			}

			if (vrUILayer != null) {
				vrUILayer.onHeadInfo(headInfo);
			}

			NVREye[] eyes;
			int eyeType;

			if(outerView.renderer !=null){

				if(lastHeadInfo ==null){
					lastHeadInfo = new HeadInfo(headInfo);
				}else{
					lastHeadInfo.copyFrom(headInfo);
				}

				if (outerView.getHeadRotationListener() != null) {
					outerView.getHeadRotationListener().onHeadRotation(headInfo);
				}
				outerView.renderer.onPreFrame(lastHeadInfo);
			}

			if(outerView .renderer !=null){
				// The first two eyes are assumed to exist and are both stamped with this frame's
				// id.
				eyes = mBrisatoVRService.getRenderEyes();
				eyes[0].frameId = frameId;
				eyes[1].frameId = frameId;
				
				// With multiview, one call draws both eyes, and the per-eye steps (camera preview,
				// gaze dot, UI layer, pixel readback, preDrawEye and postDrawEye) are skipped.
				if(enableMultiView){
					if(!nvrTestMode){
                        if(outerView.renderer !=null){
                            ((NVRStereoRenderer2) outerView.renderer).onDrawMultiView(eyes);
                        }
					}
				}else{
					int len = eyes.length;
					int preRender = -1;
					// For each eye: preDrawEye, optional viewport capture, camera preview, the
					// app's onDrawEye, gaze dot, UI layer, readback after the first eye, then
					// postDrawEye, which runs even when drawing was skipped.
					for(int i = 0; i < len; ++i){

						eyeType = eyes[i].getType();
						preRender = mBrisatoVRService.preDrawEye(eyeType);

						if(syncBufferStarted){
							GLES20.glGetIntegerv(GLES20.GL_VIEWPORT,viewportBuffer,0);
						}

						if(!nvrTestMode) {

							if(BrisatoVR.DEBUG_CAMERA_PREVIEW){
								NVREye eye = eyes[i];
								if (previewTexture != null && cameraSurfaceTexture != null && cameraPreviewReady) {
									// Shrinks the viewport height to match the preview's aspect
									// and centres it vertically. Example: viewport 0,0,1000,1000
									// with previewAspect 4/3 gives rH 750 and x 125, so the
									// viewport becomes 0,125,1000,750. That viewport is still set
									// when the app's onDrawEye runs.
									if(BrisatoVR.DEBUG_CAMERA_PREVIEW_VIEWPORT_ADAPTIVED && !xrTypeTwo){
										int[] viewportBuffer = new int[4];
										GLES20.glGetIntegerv(GLES20.GL_VIEWPORT,viewportBuffer,0);
										float rH = viewportBuffer[2]/previewAspect;
										float x = (viewportBuffer[3]-rH)/2.f;
										GLES20.glViewport(viewportBuffer[0],  (int)x,viewportBuffer[2],(int)rH);
									}
									// updateTexImage latches the newest camera frame. The eye is
									// cleared to transparent and the external texture is drawn
									// with the SurfaceTexture's transform.
									if (!cameraPreviewPaused) {

										try {
											cameraSurfaceTexture.updateTexImage();
										} catch (Exception e) {
											Log.e(TAG, "\n\n cameraPreViewSurfaceTexture.updateTexImage error, " + e.getLocalizedMessage());
										}
										GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
										GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
										cameraSurfaceTexture.getTransformMatrix(textureMatArray);
										previewTexture.drawExtTexture(eye.getType(), oesTextureId, textureMatArray);
									}
								}
							}


							if(outerView.renderer !=null){
								// A negative result from preDrawEye skips the app's drawing for
								// that eye; postDrawEye still follows.
								if(preRender >= 0){
									((NVRStereoRenderer)outerView.renderer).onDrawEye(eyes[i]);
								}
							}

							{
								NVREye eye = eyes[i];

								if (useTexturePoint) {
									if (showTexturePoint) {
										if (useTexturePoint) {
											// The gaze quad, its texture and the ipd value from
											// the config are created lazily on the first frame
											// that shows the dot, with the matrix stack reset to a
											// camera looking down -Z.
											if (gazeTextureRect == null) {

												if (useTexturePoint) {
													BrisatoMatrixState.setInitStack();
													BrisatoMatrixState.setCamera(0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
													if(gazeTexureId >0)
														GLES30.glDeleteTextures(1,new int[]{gazeTexureId},0);
													gazeTextureRect = new BrisatoTextureRect(1f, 1f);
													gazeTexureId = NVRUtils
															.initTexture(
																	NVRUtils.getGazeBmp(1f, 1f, 1f),
																	true);

													float[] configArr = getNVRConfigArray();
													if (configArr != null && configArr.length > 16) {
														if (configArr[16] > 0.055 && configArr[16] < 0.07) {
															ipd = configArr[16];
														}
													}
												}
											}
										}


										Gaze gaze = getGaze();

										// A colour change rebuilds the gaze texture and deletes
										// the old one, then clears the flag so this happens once
										// per change.
										if (gaze.colorChanged) {
											float r = gaze.colorR;
											float g = gaze.colorG;
											float b = gaze.colorB;
											if (useTexturePoint) {
												if(gazeTexureId >0)
													GLES30.glDeleteTextures(1,new int[]{gazeTexureId},0);
												gazeTexureId = NVRUtils.initTexture(NVRUtils.getGazeBmp(r, g, b), true);
											}
											gaze.colorChanged = false;
										}

										BrisatoMatrixState.setProjectFrustum(eye.getPerspectiveMatrix());
										BrisatoMatrixState.pushMatrix();
										// Example: size 2 scales by 0.042, and size 7 falls back
										// to entry 0, scaling by 0.025.
										int size = gaze.size >4?0:gaze.size;
										BrisatoMatrixState.scale(gazeTextureRectSize[size], gazeTextureRectSize[size], 1);
										// Eye type 0 shifts by +ipd/2 and the other eye by -ipd/2;
										// with the default 0.064 that is plus or minus 0.032,
										// pushed out to the gaze distance.
										BrisatoMatrixState.translate((eye.getType() == 0) ? ipd / 2 : -ipd / 2, 0f, gaze.getDistance());

										if (useTexturePoint && gazeTextureRect != null) {
											GLES30.glEnable(GLES30.GL_BLEND);
											GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
											gazeTextureRect.drawSelf(gazeTexureId, false, true);
											GLES30.glDisable(GLES30.GL_BLEND);
										}
										BrisatoMatrixState.popMatrix();
									}

								}
								if (vrUILayer != null) {
									vrUILayer.onDrawVRUI(eyes[i]);
								}
							}
						}

						// Reads the first eye only, starting at framebuffer point (10,10) whatever
						// the viewport origin, and reading 10 pixels less in each dimension.
						// Example: a 1280x1440 viewport reads 1270x1430 pixels into a buffer sized
						// 1280x1440, and the worker thread receives the reduced size.
						if (i == 0 && syncBufferStarted) {
							if (syncBufferThread != null) {
								int width = viewportBuffer[2];
								int height = viewportBuffer[3];

								int[] data = new int[width*height];

								IntBuffer dataBuf = IntBuffer.wrap(data);
								dataBuf.position(0);

								int readW = width -10;
								int readH = height -10;

								GLES20.glReadPixels( 10, 10,readW, readH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, dataBuf);

								syncBufferThread.enqueue(readW, readH, data);
							}
						}

						mBrisatoVRService.postDrawEye(eyeType);

					}
				}
			}

			if(outerView.renderer !=null){

				// The submitted pose is passed to the service only when it is exactly 16 floats, a
				// 4x4 matrix.
				if(outerView.renderer instanceof NVRStereoRenderer6){
					float[] hv = ((NVRStereoRenderer6)outerView.renderer).onSubmitFramePose();
					if(hv!=null && hv.length==16){
						mBrisatoVRService.UpdateFBOHeadView(hv);
					}
				}

				// Runs only while the service has the render layer enabled and not in use. It
				// clears the framebuffers in entries 2 and 3 to transparent, with viewport and
				// scissor set to the width and height in entries 0 and 1. The second framebuffer
				// stays bound and the clear colour is reset to opaque black.
				if(outerView.renderer instanceof RenderLayerRenderer && mBrisatoVRService.isRenderLayerEnabled()
						&& !mBrisatoVRService.isRenderLayerUsing()){

					if(renderLayerParams==null){
						renderLayerParams = mBrisatoVRService.getRenderLayerParameters();
					}
					if(renderLayerParams!=null
							&& renderLayerParams[2]>0 && renderLayerParams[3]>0){

						GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, renderLayerParams[2]);

						GLES30.glClearColor(0, 0, 0, 0);
						GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
						GLES30.glViewport(0,0,renderLayerParams[0], renderLayerParams[1]);
						GLES30.glScissor(0, 0, renderLayerParams[0], renderLayerParams[1]);

						GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, renderLayerParams[3]);
						GLES30.glClearColor(0, 0, 0, 0);
						GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
						GLES30.glViewport(0,0,renderLayerParams[0], renderLayerParams[1]);
						GLES30.glScissor(0, 0, renderLayerParams[0], renderLayerParams[1]);
						GLES30.glClearColor(0, 0, 0, 1);
					}
				}



			}
			
			// Ends the service frame before the app's onFinFrame; video capture then gets the
			// finished frame's id.
			mBrisatoVRService.postDraw();

			if(outerView.renderer !=null){
				outerView.renderer.onFinFrame();
			}

			BrisatoVideoCapture.getInstance().onFinishDrawFrame(frameId);

			// In FBO mode, the overlay framebuffer is cleared and sized, and an NVRStereoRenderer5
			// draws the overlay into it. That framebuffer stays bound, with the clear colour back
			// to opaque black.
			if(overlayUI!=null && overlayUI.isEnabled() && overlayUI.isUseFBOMode()){
				GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, overlayUI.getFrameBufferId());
				GLES30.glClearColor(0, 0, 0, 0);
				GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
				GLES30.glViewport(0,0,overlayUI.getFBOWidth(), overlayUI.getFBOHeight());
				if(outerView.renderer !=null && outerView.renderer instanceof NVRStereoRenderer5){
					((NVRStereoRenderer5)outerView.renderer).onDrawOverlayUI();
				}
				GLES30.glClearColor(0, 0, 0, 1);
			}
			
			
		}
	}

	
	/**
	 * Drops references and destroys the gaze without making any GL calls, so onDetachedFromWindow
	 * can run it off the GL thread; GL textures are freed in surfaceDestroyInGL.
	 */
	public void onDestroy(){

		if(gaze!=null){
			gaze.onDestroy();
		}
		
		previewTexture = null;
		cameraPreviewEventListener = null;
		cameraSurfaceTexture = null;
		gazeTextureRect = null;
		headRotationListener = null;
		vrUILayer = null;
		overlayUI = null;
		defaultRenderer = null;
		gaze = null;
		mConfig = null;
	}
	
	/**
	 * Unregisters the preview listener and releases the preview SurfaceTexture on the calling
	 * thread. Setting cameraPreviewPaused first stops onDrawFrame from calling updateTexImage. GL
	 * cleanup is then queued, and it runs inline when no renderer is set, for example after a
	 * detach.
	 */
	public void renderDestroy() {
		BrisatoVR.logVerbose("renderDestroy");

		BrisatoEventManager.getInstance().unregisterEventListener(cameraPreviewEventListener);
		if(cameraSurfaceTexture!=null){
			cameraPreviewPaused = true;
			try {
				Log.d(TAG, "release.camera.preview.texture.start");
				cameraSurfaceTexture.release();
				Log.d(TAG, "release.camera.preview.texture.end");
			} catch (Exception e) {
				Log.e(TAG, "cameraPreViewSurfaceTexture release error, " + e.getLocalizedMessage());
			}
			cameraSurfaceTexture = null;
		}
		queueEvent2(new Runnable() {

			@Override
			public void run() {
				surfaceDestroyInGL();
			}
		});
	}
	/**
	 * Needs a current GL context for glDeleteTextures. The app renderer shuts down first, then
	 * video capture and bound textures are released. Every id above zero is gathered and its field
	 * reset, so a second call deletes nothing. Unity is notified last.
	 */
	public void surfaceDestroyInGL(){
		
		Log.d(TAG, ">>> surfaceDestroyInGL."+Thread.currentThread().toString());
		if(renderer!=null){
			renderer.onRendererShutdown();
		}

        BrisatoVideoCapture.getInstance().destroy();
        if (gazeTextureRect != null) {
            gazeTextureRect.unBind();
        }
		if (previewTexture != null) {
			previewTexture.unBind();
		}
		// A set, so an id held by two fields is deleted only once.
		Set<Integer> needDeleteSet = new HashSet<Integer>();
		
		if(overlayUI !=null && overlayUI.getTextureId() > 0){
			needDeleteSet.add(overlayUI.getTextureId());
			overlayUI.setTextureId(0);
		}
		if (gazeTexureId > 0) {
			needDeleteSet.add(gazeTexureId);
			gazeTexureId = 0;
		}
		if(BrisatoVRApi.gridTextureId>0){
			needDeleteSet.add(BrisatoVRApi.gridTextureId);
			BrisatoVRApi.gridTextureId=-1;
		}
		if (oesTextureId>0){
			needDeleteSet.add(oesTextureId);
			oesTextureId =0;
		}

		if(needDeleteSet.size() >0){
			int[] toDeleteTexture = new int[needDeleteSet.size()];
			int i = 0;
			for (Integer id:needDeleteSet) {
				toDeleteTexture[i++] = id;
			}
			GLES30.glDeleteTextures(needDeleteSet.size(),toDeleteTexture,0);

			BrisatoVR.logDebug("glDeleteTextures :"+Arrays.toString(toDeleteTexture));
		}
		needDeleteSet.clear();
		
		BrisatoUnityNotification.getInstance().sendCmd(6);
	}
	
	/**
	 * Once the FB audio engine reports disabled, a stored listener is dropped for good; a later
	 * setHeadRotationListener call is needed to restore it, even if the engine comes back.
	 */
	public NVRHeadRotationListener getHeadRotationListener() {
		if (headRotationListener != null && !BrisatoAudio360Engine.isFBEngineEnabled()) {
			// unset
			headRotationListener = null;
		}
		return headRotationListener;
	}
	public void setHeadRotationListener(NVRHeadRotationListener listener){
		headRotationListener = listener;
	}

	/**
	 * Marks the camera preview ready when its event arrives. It is registered in onSurfaceCreated
	 * only when the marker plugin is declared, and until then no preview is drawn.
	 */
	private BrisatoEventListener cameraPreviewEventListener = new BrisatoEventListener() {
		@Override
		public String[] receivedEventTypes() {
			return new String[]{"e_cspm"};
		}

		@Override
		public void handleEvent(BrisatoEvent event) {
			cameraPreviewReady = true;
		}
	};
	private BrisatoTexture2DUI previewTexture;
	/**
	 * -1 means no OES texture yet; surfaceDestroyInGL deletes any id above zero and resets this to
	 * 0.
	 */
	private int oesTextureId = -1;
	private SurfaceTexture cameraSurfaceTexture;
	private float[] textureMatArray = new float[16];

	/**
	 * Width over height of the camera preview, used to shrink the eye viewport; 1 until
	 * getCameraPreViewSurfaceTexture sets it.
	 */
	private float previewAspect = 1.f;

	private boolean xrTypeTwo = false;

	private boolean cameraPreviewPaused = false;
	
	/**
	 * Records the preview aspect (1920x1080 gives about 1.778) and returns the SurfaceTexture.
	 * That texture is null until onSurfaceCreated makes one for the marker plugin, and null again
	 * after renderDestroy or onDestroy.
	 */
	public SurfaceTexture getCameraPreViewSurfaceTexture(int width,int height){
		previewAspect = width/((float)height);
		return cameraSurfaceTexture;
	}
}
