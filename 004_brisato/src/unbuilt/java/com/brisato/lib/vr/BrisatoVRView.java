/*
 * Extends GLSurfaceView into a VR view that passes almost every call to a BrisatoVRService
 * obtained at construction, and returns a fixed default when that service is null. Construction
 * takes one of two paths depending on NvrAuth.nvrForced. In the forced path the service itself
 * supplies the GL renderer. Otherwise setNVRRenderer wraps the caller's NVRRenderer in the inner
 * GLRendererAdapter, which asks the service for head pose and eyes on the GL thread each frame.
 * The adapter then drives the renderer either once for all eyes or per eye, between preDrawEye and
 * postDrawEye. The rendererSet flag gates onPause, onResume and queueEvent, and it is cleared on
 * detach.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.render.CameraSurface;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * VR渲染视图
 */
public class BrisatoVRView extends GLSurfaceView {
    /**
     * Target of nearly every public method below; each checks it for null and falls back to a
     * fixed value or does nothing.
     */
    protected BrisatoVRService mBrisatoVRService;
	/**
	 * Caller's renderer, set only by the non-forced path of setNVRRenderer and read by
	 * GLRendererAdapter on the GL thread.
	 */
	NVRRenderer nvrRenderer;
    /**
     * Created on the first non-forced setNVRRenderer call and reused afterwards, so
     * GLSurfaceView.setRenderer is reached at most once from that path.
     */
    private GLRendererAdapter renderAdapter;
    /**
     * Built in onSurfaceCreated when the service's JNI parameter 34 equals 1, and released on
     * detach.
     */
    private CameraSurface uiLayer;
    private Gaze gaze;
	/**
	 * Refreshed from the service's getNVRTest() at each surface creation. When true, frames still
	 * run the service's pre and post draw calls but skip the renderer's draw callbacks.
	 */
	private boolean nvrTestMode = false; // FOR TEST ONLY;


    /** flag indicate direct rendering to softdisplay when dtr not support. default false. */
    private boolean directRenderToScreen = false;

    /**
     * True once GLSurfaceView has a renderer. Until then the superclass pause/resume are skipped,
     * because its GL thread only exists after setRenderer, and queueEvent runs tasks inline.
     */
    private boolean rendererSet = false;
    /**
     * Local copy written by setEnableMultiView only when a service exists. The adapter reads this
     * copy each frame, while setNVRRenderer asks the service instead.
     */
    boolean enableMultiView = false;
    /**
     * Written on the UI thread by onPause/onResume and read by onDrawFrame on the GL thread to
     * skip drawing.
     */
    boolean paused = false;

    /**
     * The activity argument is not read; initView takes the activity from the context when the
     * context is an Activity.
     */
    public BrisatoVRView(Context context, Activity activity) {
        super(context);
        initView(context);
    }

    public BrisatoVRView(Context context) {
        super(context);
        initView(context);
    }

    public BrisatoVRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Logs the app's version name and code, then obtains and configures the service, the gaze and
     * the GLES 2 context for the chosen path.
     */
    private void initView(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            Log.d("ccc", "App Ver ["+packageInfo.versionName+" Base "+packageInfo.versionCode+"]"+packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ccc", e.getLocalizedMessage());
        }

        // In the forced path the hosting activity must declare the NVR category, or construction
        // fails with IllegalArgumentException.
        if (useCardboardSDK()) {
            boolean category =  NvrAuth.hasNvrActivity(context);
             if (!category) {
                 throw new IllegalArgumentException("\n"+
                         "THE CATEGORY CHECK FAILED: "+
                         " com.brisato.intent.category.NVR is not declared as category in activity tag. "+
                         "Do you forget to register it in AndroidManifest.xml?\n");
             }
            // Read before the service is obtained; a false state switches the service's VR state
            // off right after creation.
            nvrState = NvrAuth.getNVRState(context);

            mBrisatoVRService = BrisatoVR.getBrisatoVRServiceForCardboard(context, this);
            if (!nvrState) {
                mBrisatoVRService.setVRState(false);
            }
            mBrisatoVRService.setSurfaceView(this);
            if (context instanceof Activity) mBrisatoVRService.setActivity((Activity) context);
            gaze = new Gaze();

            setEGLContextClientVersion(2);
            // The EGL context is kept across pauses only when NVRUtils reports version 11 or
            // above, the level where setPreserveEGLContextOnPause exists.
            if (NVRUtils.getAndroidVersion() >= 11) {
                setPreserveEGLContextOnPause(true);
            }

        } else {
            // Unlike the forced path, this path links the gaze to the service.
            setEGLContextClientVersion(2);
            mBrisatoVRService = BrisatoVR.getBrisatoVRService(context);
            mBrisatoVRService.setSurfaceView(this);
            if (context instanceof Activity) mBrisatoVRService.setActivity((Activity) context);
            gaze = new Gaze();
            gaze.setBrisatoVRService(mBrisatoVRService);
        }
    }

    /**
     * Assigned only in the forced path of initView; it keeps its false default otherwise.
     */
    private boolean nvrState =false;

    public void setSystemVRMode(int b) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setSystemVRMode(b);
        }
    }

    public void regHandleNKey(int key) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.regHandleNKey(key);
        } else {
            // The key is logged so a dropped registration is visible.
            Log.e("ccc", "regHandleNKey failed, mBrisatoVRService is null ," + key);
        }
    }

	/**
	 * 获取底层服务
	 */
	public BrisatoVRService getBrisatoVRService() {
		return this.mBrisatoVRService;
	}

	/**
	 * In the forced path the service wraps render and returns the Renderer given to GLSurfaceView.
	 * A null result leaves rendererSet false, so a later call can try again. The non-forced path
	 * validates render against multiview and installs the adapter.
	 */
	public void setNVRRenderer(NVRRenderer render) {
		if (useCardboardSDK()) {
            if (rendererSet) {
                Log.d("ccc", "useCardboardSDK && hasRender seted");
                return;
            }

            if (mBrisatoVRService == null) return;
            mBrisatoVRService.setVRView(this);
            Renderer render2 = mBrisatoVRService.setRenderer(render);
            if (render2 == null) return;

            super.setRenderer(render2);
            rendererSet = true;
            return;
        }

		if (render == null) return;
		// A multiview renderer without either support flag is rejected only while multiview is
		// enabled; with multiview off it is accepted and drawn per eye.
		if (!isSupportMultiView() && !isSupportMultiView2() && ((render instanceof NVRStereoRenderer2))) {
			if (isEnableMultiView()) {
				throw new IllegalArgumentException("\n"+
						"NVR RENDERER CHECK FAILED: "+
						" MultiView is NOT SUPPORT but SET A MultiView Renderer!!\n");
			}
		}

		// With multiview enabled only NVRStereoRenderer2 is accepted; for example, passing a plain
		// NVRStereoRenderer then throws here.
		if (isEnableMultiView() && !(render instanceof NVRStereoRenderer2)) { // multiview
			throw new IllegalArgumentException("\n"+
					"NVR RENDERER CHECK FAILED: "+
					" MultiView is ONLY supported by NVRStereoRenderer2 !!\n");

		}

		// Later calls only replace this field, and the adapter picks the new renderer up on its
		// next callback.
		nvrRenderer = render;
		if (renderAdapter == null) {
			renderAdapter = new GLRendererAdapter();
			setRenderer(renderAdapter);
		}

        rendererSet = true;
	}
	
	@Override
	public void queueEvent(Runnable r) {
		// 没有render时，直接回调runnable
		if (!rendererSet) {
			// Without a renderer there is no GL thread, so the task runs at once on the caller's
			// thread.
			r.run();
		} else {
			super.queueEvent(r);
		}
	}

	public void startVideoMode() {
		if (mBrisatoVRService != null)
			mBrisatoVRService.startVideoMode();
	}
	public void stopVideoMode() {
		if (mBrisatoVRService != null)
			mBrisatoVRService.stopVideoMode();
	}
	public boolean isVideoMode() {
		if (mBrisatoVRService != null) return mBrisatoVRService.isVideoMode();
		return false;
	}

	public void setGazeDistance(float distance) {
		// gaze is created in both initView paths, so it is non-null here.
		this.gaze.setDistance(distance);
	}

    /**
     * 通知视频帧已经更新
     */
    public void notifyVideoFrameUpdate() {
        if (mBrisatoVRService != null) mBrisatoVRService.notifyVideoFrameUpdate();
    }

    /**
     * 渲染引擎是否支持直接输出到屏幕
     * @return true if support,otherwise false.
     */
    public boolean isSupportDTR() {
        if (mBrisatoVRService != null) {
			return mBrisatoVRService.isSupportDTR();
		}
		return false;
    }

    public void setLowPowerMode(boolean enable) {
        if (mBrisatoVRService != null) mBrisatoVRService.setLowPowerMode(enable);
    }

	public int getInputKey(int key) {
        if (mBrisatoVRService != null) return mBrisatoVRService.getInputKey(key);
		// -1 means no service.
		return -1;
	}

    /************************ GLSURFACEVIEW ***********************/
	@Override
	public void onPause() {
        // Set before anything else so a frame already running on the GL thread returns early.
        paused = true;
        if (rendererSet) {
            super.onPause();
        }
        if (mBrisatoVRService != null) {
            mBrisatoVRService.onPause();
            // The FPS display is switched off at pause and back on at resume, in each case only
            // when isEnableFPS reports it enabled.
            if (mBrisatoVRService.isEnableFPS()) {
                mBrisatoVRService.enableFPS(false);
            }
        }
	}

	@Override
	public void onResume() {
        paused = false;
        if (rendererSet) {
            super.onResume();
        }
        if (mBrisatoVRService != null) {
            mBrisatoVRService.onResume();
            if (mBrisatoVRService.isEnableFPS()) {
                mBrisatoVRService.enableFPS(true);
            }
        }
	}

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        if (mBrisatoVRService != null) mBrisatoVRService.onAttachWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mBrisatoVRService != null) {
            mBrisatoVRService.onDetachWindow();
        }
        // Cleared because detaching stops GLSurfaceView's GL thread. After this, pause, resume and
        // queueEvent act as if no renderer were set, and the forced path of setNVRRenderer can
        // install one again.
        rendererSet = false;
        if (uiLayer != null) {
        	uiLayer.release();
        }
	}

	private boolean useCardboardSDK() {
		// Static flag on NvrAuth; it selects the construction path and the setNVRRenderer path.
		return NvrAuth.nvrForced;
	}

    /**
     * Disable the tracker
     */
    public void lockTracker(){
        if (mBrisatoVRService != null) mBrisatoVRService.lockTracker();
    }

    public void unlockTracker() {
        if (mBrisatoVRService != null) mBrisatoVRService.unlockTracker();
    }

    public void lockTrackerToFront(){
        if (mBrisatoVRService != null) mBrisatoVRService.lockTrackerToFront();
    }
    
    public String getChannel() {
    	if (mBrisatoVRService != null) return mBrisatoVRService.getChannel();
    	return "";
    }

    public boolean isSupportMultiView() {
		if (mBrisatoVRService != null) {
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
    
	public void setEnableMultiView(boolean value) {
		if (mBrisatoVRService != null) {
			mBrisatoVRService.setEnableMultiView(value);
			// The local copy changes only when a service exists, matching the service's own state.
			this.enableMultiView = value;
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
    
	public boolean showGaze() {
		if (mBrisatoVRService != null) {
			return mBrisatoVRService.showGaze();
		}
		return false;
	}
	
	public void hideGaze() {
		if (mBrisatoVRService != null) {
			mBrisatoVRService.hideGaze();
		}
	}

    /**
     * enable gamemode optimization
     */
    public void setGameMode(boolean enable){
	    if (mBrisatoVRService != null) mBrisatoVRService.setGameMode(enable);
    }

    public void setDisplayQuality(int quality){
        if (mBrisatoVRService != null) mBrisatoVRService.setDisplayQuality(quality);
    }

    public void setEnableFPS(boolean enable) {
		if (mBrisatoVRService != null) {
			mBrisatoVRService.setEnableFPS(enable);
		}
	}

    /**
     * switch NVR state between on and off
     */
    public void switchSystemVRMode(){
        if (mBrisatoVRService != null) mBrisatoVRService.switchSystemVRMode();
    }

    public boolean startIntent(Intent intent){
        return mBrisatoVRService != null && mBrisatoVRService.startIntent(intent);
    }

    public boolean startIntent(String className){
        return mBrisatoVRService != null && mBrisatoVRService.startIntent(className);
    }

    public void setRenderMode(int mode){
        if (mBrisatoVRService != null) mBrisatoVRService.setRenderMode(mode);
    }

    public int getRenderMode(int mode){
        if (mBrisatoVRService != null) return mBrisatoVRService.getRenderMode();
        // Returns the service's render mode; without a service it reports continuous rendering.
        return BrisatoVRView.RENDERMODE_CONTINUOUSLY;
    }

    public void requestRender(){
        if(mBrisatoVRService != null) mBrisatoVRService.requestRender();
    }

    public float[] getNVRConfigArray(){
        if(mBrisatoVRService != null) return  mBrisatoVRService.getNVRConfigArray();
        // An empty array, not null, when there is no service.
        return new float[]{};
    }

    public int getAPILevel() {
        // Reports API level 1 when there is no service.
        if (mBrisatoVRService == null) return 1;
        return mBrisatoVRService.getAPILevel();
    }

    public void setOptMode(boolean enable) {
        if (mBrisatoVRService == null) return;
        mBrisatoVRService.setOptMode(enable);
    }

    public void setDistortionEnable(boolean enable) {
        if (mBrisatoVRService == null) return;
        mBrisatoVRService.setDistortionEnable(enable);
    }

    public boolean isDistortionEnabled() {
        // Distortion is reported as enabled when there is no service.
        if (mBrisatoVRService == null) return true;
        return mBrisatoVRService.isDistortionEnabled();
    }

    public void setAlignLine(boolean enable) {
        if (mBrisatoVRService == null) return;
        mBrisatoVRService.setAlignLine(enable);
    }

    public boolean isAlignLine() {
        if (mBrisatoVRService == null) return false;
        return mBrisatoVRService.isAlignLine();
    }

    public void registerSensorEventListener(SensorEventListener l) {
        if(mBrisatoVRService == null)
            return;
        mBrisatoVRService.registerSensorEventListener(l);
    }

    public void unRegisterSensorEventListener(SensorEventListener l) {
        if(mBrisatoVRService == null)
            return;
        mBrisatoVRService.unRegisterSensorEventListener(l);
    }

    /**
     * @see #isSupportDirectRender()
     */
    public void setEnableDirectRender(boolean enable) {
        if (mBrisatoVRService != null) mBrisatoVRService.setEnableDirectRender(enable);
    }

    /**
     * @see #setEnableDirectRender(boolean)
     */
    public boolean isEnableDirectRender(){
        if (mBrisatoVRService != null) return mBrisatoVRService.isEnableDirectRender();
        return false;
    }

    /**
     * @see #isEnableDirectRender()
     */
    public boolean isSupportDirectRender() {
        if (mBrisatoVRService != null) return mBrisatoVRService.isSupportDirectRender();
        return false;
    }

    public  void setNVRGLStateListener(NVRGLStateListener listener){
        if (mBrisatoVRService != null) mBrisatoVRService.setNVRGLStateListener(listener);
    }

    /**
     * 使陀螺仪的 re-center 失效
     */
    public void interceptTrackerReset(boolean enable) {
        if (mBrisatoVRService == null) return;
        // True intercepts the tracker reset and false resumes it, each through a separate service
        // call.
        if (enable) {
            mBrisatoVRService.interceptTrackerResetRev();
        } else {
            mBrisatoVRService.resumeTrackerResetRev();
        }
    }

    public void setNVRTrackerListener(NVRTrackerListener l) {
        if(mBrisatoVRService != null) {
            mBrisatoVRService.setNVRTrackerListener(l);
        }
    }

    public void setUseVREngine(boolean value) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setUseVREngine(value);
        } else {
            // With no service in the forced path, the value is stored directly in
            // NvrAuth.nvrVerified.
            if (useCardboardSDK()) {
                NvrAuth.nvrVerified = value;
            }
        }
    }

    public void setDirectRenderToScreen(boolean value) {
        // Read by onDrawFrame on every frame, so a change takes effect on the next frame.
        directRenderToScreen = value;
    }

    public CameraSurface getBrisatoVRUILayer(){
        return uiLayer;
    }

    public void setEnableDTRPolicy(boolean enabled) {
        if (mBrisatoVRService != null) mBrisatoVRService.setEnableDTRPolicy(enabled);
    }

    /**
     * get current DTR policy status
     * @return true if enabled
     */
    public boolean isEnableDTRPolicy() {
        if (mBrisatoVRService != null) return mBrisatoVRService.isEnableDTRPolicy();
        return false;
    }

    /**
     * adjust the configuration
     * @param config see {@link com.brisato.vrconfig.NVRConfig}.
     */
    public void setNVRConfig(NVRConfig config) {
        if (mBrisatoVRService != null) {
            mBrisatoVRService.setNVRConfig(config);
        }
    }

    /**
     * Bridges GLSurfaceView's callbacks to the service and then to nvrRenderer. All three methods
     * run on the GL thread, with the service handled before the renderer in each.
     */
    final class GLRendererAdapter implements GLSurfaceView.Renderer {
    	/*
		 * GLSurfaceView.Renderer interface implementation
		 */
        private BrisatoVRView owner = BrisatoVRView.this;

		@Override
		public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
            String vStr = unused.glGetString(GL10.GL_VERSION);
            // The parsed version is used only for the log line below.
            int[] igv = NVRUtils.parseGLVersion(vStr);
            Log.v(Logger.TAG, "======== surface created , gl ver : "+"major="+igv[0]+",minor="+igv[1]+",rel="+igv[2]);
			
		    if (owner.mBrisatoVRService != null) {
                owner.mBrisatoVRService.onSurfaceCreated();
            }
		    if (owner.nvrRenderer != null) {
				// NVRStereoRenderer4 also receives the GL10 before its onSurfaceCreated.
				if (owner.nvrRenderer instanceof NVRStereoRenderer4)
					((NVRStereoRenderer4)owner.nvrRenderer).onGL10(unused);
                owner.nvrRenderer.onSurfaceCreated(config);
            }
		    
		    if (owner.mBrisatoVRService != null)
		    	owner.nvrTestMode = owner.mBrisatoVRService.getNVRTest() == 1;
		    else
		    	owner.nvrTestMode = false;

			// The UI layer is built on the GL thread on every surface creation, releasing and
			// replacing any earlier one. onDetachedFromWindow releases it.
			if (owner.mBrisatoVRService != null && owner.mBrisatoVRService.getParameterIFromJni(34) == 1) {
				if (uiLayer != null) {
					uiLayer.release();
				}
				uiLayer = new CameraSurface();
				uiLayer.init(owner.getContext());
    		}
		}

		@Override
		public final void onSurfaceChanged(GL10 unused, int width, int height) {
			// Forwards the new size first to the service, then to the renderer.
			Log.v(Logger.TAG, "=================== surface changed: "+width+", "+height);
			if (owner.mBrisatoVRService != null) {
                owner.mBrisatoVRService.onSurfaceChanged(width, height);
            }
			if (owner.nvrRenderer != null) {
                owner.nvrRenderer.onSurfaceChanged(width, height);
            }
		}
		
		@Override
		public final void onDrawFrame(GL10 unused) {
		    if(paused) return;
            // When direct output to the screen is requested but the service lacks DTR, an
            // NVRStereoRenderer4 draws the whole frame itself and the eye pipeline is skipped. Any
            // other renderer draws nothing on such frames.
            if (mBrisatoVRService != null && (directRenderToScreen && !mBrisatoVRService.isSupportDTR())) {
				if (nvrRenderer instanceof NVRStereoRenderer4) {
					((NVRStereoRenderer4) nvrRenderer).onDrawFrame(unused);
				}
                return;
            }
			HeadInfo headInfo;
			// A null head pose skips the whole frame, including postDraw and onFinFrame.
			if ((headInfo = mBrisatoVRService.preDraw()) == null) return;

            if(nvrRenderer != null) {
                // The renderer receives a new HeadInfo constructed from the service's pose, not
                // the service's own object.
                nvrRenderer.onPreFrame(new HeadInfo(headInfo));
            }
            if (nvrRenderer != null) {
            	
            	NVREye[] eyes = mBrisatoVRService.getRenderEyes();
            	// Multiview makes one call with every eye. setNVRRenderer only accepts
            	// NVRStereoRenderer2 while multiview is enabled in the service.
            	if (enableMultiView) {
            		
            		if (!nvrTestMode) { // drawing skipped in nvrtest mode
            			if (nvrRenderer != null) {
                			((NVRStereoRenderer2)nvrRenderer).onDrawMultiView(eyes);
                		} else {
                    		Log.w(Logger.TAG, "render is not setted");
                    	}
            		}
            	} else {
            		// Each eye runs preDrawEye, an optional draw and postDrawEye. With two eyes
            		// that is preDrawEye, onDrawEye and postDrawEye for the first eye, then the
            		// same for the second. postDrawEye runs even when the draw is skipped for a
            		// negative preDrawEye result or test mode.
            		for (int i = 0, heversize = eyes.length; i < heversize; i++) {
            			int eyetype = eyes[i].getType();
            			
            			int ret = mBrisatoVRService.preDrawEye(eyetype);
						if (!nvrTestMode) { // drawing skipped in nvrtest mode
	                    	if (nvrRenderer != null && ret >= 0) {
	                        	((NVRStereoRenderer)nvrRenderer).onDrawEye(eyes[i]);
	                    	} else {
	                    		Log.w(Logger.TAG, "render is not setted");
	                    	}
						}
	                    mBrisatoVRService.postDrawEye(eyetype);
            		}
            	}
            }
			
			// Runs after all eyes, before the renderer's end-of-frame callback.
			mBrisatoVRService.postDraw();
            if (nvrRenderer != null) nvrRenderer.onFinFrame();
		}

    }
    
    

}
