/*
 * Adapts the Cardboard stereo renderer callbacks to an NVRStereoRenderer. Each frame, onNewFrame
 * turns the Cardboard head transform into a shared HeadInfo, onDrawEye turns each Eye into one of
 * two reused NVREye objects and may draw a gaze marker, and onFinishFrame ends the frame and
 * counts it for FPS. Poses come from the Cardboard tracker unless the NVR tracker mode is active
 * with a working TrackerNative, and a locked tracker replaces the head view with identity. Device
 * settings come either from a system VR manager service read in the constructor, or from a
 * BrisatoVRManager that reports back through onVRConfigLoaded. onResume and onPause must pair,
 * because they register and unregister the reset receiver and restart the post-resume frame count.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.IBrisatoVRManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.CardboardViewApi;
import com.google.vrtoolkit.cardboard.CardboardViewNativeImpl;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.render.MatrixStack;
import com.brisato.lib.vr.render.PointRenderer;
import com.brisato.lib.vr.render.QuadRenderer;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerNative;
import com.brisato.vrconfig.NVRConfig;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Adapter that hosts Cardboard stereo rendering and forwards frames, eyes and head poses to an
 * NVRStereoRenderer as NVR types. It also relays settings to the Brisato OS service when one is
 * present.
 */
@SuppressWarnings("deprecation")
class BrisatoVRServiceCardboard implements CardboardView.StereoRenderer,BrisatoVRClient, BrisatoVRService {

    /**
     * Exists only while FPS counting is switched on through setFPS; onFinishFrame counts a frame
     * only when it is non-null.
     */
    FpsCounter collection;

    /**
     * Identity matrix, set in the constructor, that transHeadInfo uses as the head view while the
     * tracker is locked.
     */
    private float[] unitMatrix = new float[16];

    NVRStereoRenderer mRenderer;

    CardboardViewApi mCardboardApi=null;

    HeadInfo headInfo;

    NVREye leftEye;
    NVREye rightEye;

    NVRViewPort viewPort;

    /**
     * A single FovParams instance shared by both eyes, which receive it in the constructor and
     * again each time setFov runs.
     */
    FovParams mPara;

    private Activity mActivity;

    private Context mContext;

    Platform mPlatform;

    /**
     * Set by the first drawn eye so the one-time Cardboard settings in onDrawEye run once per
     * instance; nothing clears it.
     */
    boolean hasDistortionCorrection=false;

    /**
     * True on frames that onNewFrame skips, so onDrawEye then draws nothing for either eye.
     */
    boolean needClearColor=false;

    boolean resumed=false;

    /**
     * Frames since the last resume: onResume sets 0, onPause sets -1, and onNewFrame adds one
     * before testing the skip limit.
     */
    long frameId=0;

    /**
     * Monitor that onVRConfigLoaded notifies and getNVRConfigFullStr waits on for at most 500 ms.
     */
    final Object mConfigLock=new Object();

    /**
     * Parameter keys read from the system service; the first two select the short or full engine
     * config array in isLoadEngineConfig and getNVREngineConfigArray.
     */
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG="get_engine_config";
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL="get_engine_config_full";
    static String SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE="nvr.point.mode";

    /**
     * mContext must be set before the system service lookup below, and setFPS must run before
     * enableFPS, because enableFPS acts only on a counter that already exists.
     */
    BrisatoVRServiceCardboard(Context context, GLSurfaceView view){
    	Matrix.setIdentityM(unitMatrix, 0);
        isUseVREngine=NvrAuth.nvrVerified;
        mCardboardApi = new CardboardViewNativeImpl(context,view);
        mContext=context;
        if(mActivity==null&&context instanceof Activity)
            mActivity=(Activity)context;

        headInfo=new HeadInfo();
        mPara=new FovParams();
        viewPort=new NVRViewPort();
        leftEye=new NVREye(0,mPara);
        rightEye=new NVREye(1,mPara);
        mPlatform=new Platform();
        mPlatform.performanceLevel=0;

        // All OS-service settings load only when the "nibiruvr" system service exists. Otherwise a
        // BrisatoVRManager is started below, and it reports back through onVRConfigLoaded.
        mBrisatoVROSManger=(IBrisatoVRManager)mContext.getSystemService("nibiruvr");
        if(mBrisatoVROSManger!=null){
        	mBrisatoVROSManger.reportApplicationInVR(mContext.getPackageName(),true);
        	Logger.logLevel=mBrisatoVROSManger.getLogLevel();
            NVRUtils.DEBUG=mBrisatoVROSManger.isDebug();
            NVRConfig.DISTORTION=mBrisatoVROSManger.isEnableDistortion()?1:0;
            // The service version string is parsed as an integer here; a non-numeric value makes
            // Integer.valueOf throw NumberFormatException out of the constructor.
            mPlatform.setOSServiceVersion(Integer.valueOf(mBrisatoVROSManger.getServiceVersion()));
            String texturePoint=mBrisatoVROSManger.getParameters(SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE);
            if(texturePoint!=null){
                // Only the exact string "1" selects the textured gaze marker; any other value
                // selects the point renderer, and null keeps the default false.
                useTexturePoint=TextUtils.equals(texturePoint,"1");
            }

            setFPS(mBrisatoVROSManger.isEnableFPS());
        	enableFPS(mBrisatoVROSManger.isEnableFPS());
            mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION==1);
            // getCardboardConfig returns null unless the service reports version 2.0 or higher
            // with a long enough full array, and in that case setNVRConfig returns without
            // changing anything.
            setNVRConfig(getCardboardConfig());

        	String pLevel=mBrisatoVROSManger.getParameters("nvr.performance.level");
        	if(pLevel==null){
        		Log.e("ccc", "can not read performanceLevel parameter from system !!!");
        	}
        	else {
        		// Parsed the same way, so a non-numeric value throws; a level of 2 or more enables
        		// the post-resume frame skipping in onNewFrame.
        		mPlatform.performanceLevel=Integer.valueOf(pLevel);
        	}
        }
        
        mPlatform.printPlatformInfo(mContext);

        if(mBrisatoVROSManger==null){
            mVRManager=new BrisatoVRManager();
            mVRManager.onStart(context, this);
        }
        //hide alignment marker
        mCardboardApi.setAlignmentMarkerEnabled(false);
        //hide settings button
        mCardboardApi.setSettingsButtonEnabled(false);
        //restore gl state
        mCardboardApi.setRestoreGLStateEnabled(true);
        setOptMode(true);
        // If the native tracker cannot start, the shared activity mode falls back to ORIGIN, so
        // transEye and transHeadInfo keep the Cardboard poses.
        if(NvrAuth.activityMode== BrisatoVRActivity.TrackerType.NVR){
            trackerNative=new TrackerNative(context, 0);
            if(!trackerNative.initAPI()){
                trackerNative=null;
                NvrAuth.activityMode= BrisatoVRActivity.TrackerType.ORIGIN;
            }
        }
    }

    /**
     * Builds an NVRConfig only when a system service exists, its version parses to at least 2.0
     * and the full array has at least 12 entries; every other case returns null. Entries map by
     * position: 0 to 2 are inter-lens, vertical-to-lens-center and screen-to-lens distances, 3 to
     * 6 are the left eye's left, right, bottom and top FOV, 7 and 8 are distortion coefficients, 9
     * and 10 are screen width and height truncated to int, and 11 is the border size. Extra
     * entries are ignored.
     */
    NVRConfig getCardboardConfig(){
        if(mBrisatoVROSManger!=null){
            float currentServerVersion=Float.valueOf(mBrisatoVROSManger.getServiceVersion());
            if(currentServerVersion>=2.0f){
                float[] temp=getNVRConfigFull();
                if(temp!=null&&temp.length>=12)
                {
                    NVRConfig config=new NVRConfig();
                	config.setChannel(mBrisatoVROSManger.getChannelCode());
                    config.setInter_lens_distance(temp[0]);
                    config.setVertical_distance_to_lens_center(temp[1]);
                    config.setScreen_to_lens_distance(temp[2]);

                    config.setLeft_eye_fov_left(temp[3]);
                    config.setLeft_eye_fov_right(temp[4]);
                    config.setLeft_eye_fov_bottom(temp[5]);
                    config.setLeft_eye_fov_top(temp[6]);

                    config.setDistortion_coef_x(temp[7]);
                    config.setDistortion_coef_y(temp[8]);

                    config.setScreen_width((int)temp[9]);
                    config.setScreen_height((int)temp[10]);

                    config.setBorder_size_meters(temp[11]);
                    return config;
                }
            }
        }

        return null;
    }

    @Override
    public void setOptMode(boolean optMode) {
        // Whatever optMode is, these five Cardboard features are switched off.
        mCardboardApi.setElectronicDisplayStabilizationEnabled(false);
        mCardboardApi.setGyroBiasEstimationEnabled(false);
        mCardboardApi.setLowLatencyModeEnabled(false);
        mCardboardApi.setNeckModelEnabled(false);
        mCardboardApi.setChromaticAberrationCorrectionEnabled(false);
    }

    /**
     * Define action watcher and corresponsing action
     */
    class NVRActionReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
        	// On the reset action the tracker is reset unless interception is on, and the tracker
        	// listener is told in both cases along with the interception flag; the helper action
        	// branch does nothing.
        	Log.v("test","Cardboard REV HEAD RESET BROADCAST , intercept = " + interceptTrackerReset);
			if("com.brisato.vr.sdk.action.helper".equals(intent.getAction())){

			}
			else if("com.brisato.vr.sdk.action.reset".equals(intent.getAction())){
                if(!interceptTrackerReset)
                    resetHeadTracker();
                if(trackerListener!=null){
                    trackerListener.onResetTrigger(interceptTrackerReset);
                }
            }
		}
        
    }   
    
    /**
     * Non-null only between onResume and onPause; the null test in onResume keeps a second
     * receiver from being registered.
     */
    NVRActionReceiver mReceiver;

    NVRGLStateListener mGLStateListener = null;

    /**
     * GL context factory notifying the GL state listener
     */
    final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private int glesVersion=2;

        /**
         * The listener is notified before the context exists; the attribute list then asks EGL for
         * an OpenGL ES 2 context, and with glesVersion left at 2 the list is always passed.
         */
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            if(mGLStateListener!=null){
                mGLStateListener.onContextCreate();
            }
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, glesVersion,
                    EGL10.EGL_NONE };

            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, glesVersion != 0 ? attrib_list
                    : null);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
            // The listener is notified before destruction; a failed eglDestroyContext is only
            // logged, not thrown.
            if(mGLStateListener!=null){
                mGLStateListener.onContextDestory();
            }
            if (!egl.eglDestroyContext(display, context)) {
                Log.e("NVRDefaultContextFactory", "display:" + display + " context: " + context);
            }
        }
    }

    /**
     * Window surface factory notifying the GL state listener
     */
    final class EglSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
                                              EGLConfig config, Object nativeWindow) {
            // The listener is notified first; an IllegalArgumentException from EGL is logged and
            // null is returned instead of a surface.
            if(mGLStateListener!=null){
                mGLStateListener.onSurfaceCreate();
            }
            EGLSurface result = null;
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow,
                        null);
            } catch (IllegalArgumentException e) {
                Log.e(this.getClass().getSimpleName(), "eglCreateWindowSurface", e);
            }
            return result;
        }

        public void destroySurface(EGL10 egl, EGLDisplay display,
                                   EGLSurface surface) {
            if(mGLStateListener!=null){
                mGLStateListener.onSurfaceDestory();
            }
            egl.eglDestroySurface(display, surface);
        }
    }

    @Override
    public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer) {
        // Returns null without a Cardboard API or a renderer. Otherwise the cast means any
        // NVRRenderer that is not an NVRStereoRenderer throws ClassCastException, and this
        // adapter, not the caller's renderer, is registered with Cardboard.
        if(mCardboardApi==null)
            return null;
        if(renderer==null)
            return null;
        this.mRenderer=(NVRStereoRenderer)renderer;

        return mCardboardApi.setRenderer(this);
    }

    @Override
    public void setVRState(boolean vrMode) {
        if(mCardboardApi==null)
            return;
        mCardboardApi.setVRModeEnabled(vrMode);
    }

    @Override
    public boolean getVRState() {
        return mCardboardApi.getVRMode();
    }

    @Override
    public void setDistortionEnable(boolean enable) {
        if(mCardboardApi==null)
            return;
        mCardboardApi.setDistortionCorrectionEnabled(enable);
    }

    @Override
    public boolean isDistortionEnabled() {
        // Reports distortion as enabled when no Cardboard API exists.
        if(mCardboardApi==null)
            return true;
        return mCardboardApi.getDistortionCorrectionEnabled();
    }

    @Override
    public void setAlignLine(boolean enable) {
        if(mCardboardApi==null)
            return;
        mCardboardApi.setAlignmentMarkerEnabled(enable);
    }

    @Override
    public boolean isAlignLine() {
        if(mCardboardApi==null)
            return false;
        return mCardboardApi.getAlignmentMarkerEnabled();
    }

    @Override
    public void onAttachWindow() {
    }

    @Override
    public void onDetachWindow() {
    }
    
    @Override
    public void onDetached() {
        if(mCardboardApi==null)
            return ;
        mCardboardApi.onDetachedFromWindow();
    }

    @Override
    public void onPause() {
        if(mCardboardApi==null)
            return ;
        // resumed false and frameId -1 keep the skip test in onNewFrame off until the next
        // onResume.
        resumed=false;
        frameId=-1;
        mCardboardApi.onPause();
        if(trackerNative!=null){
            trackerNative.onPause();
        }
        // The receiver is unregistered and cleared so the next onResume registers a fresh one.
        if(mContext!=null&&mReceiver!=null){
            mContext.unregisterReceiver(mReceiver);
            mReceiver=null;
        }
        
    }

    @Override
    public void onResume() {
        if(mCardboardApi==null)
            return;
        resumed = true;
        // Restarting at 0 means the skip window in onNewFrame covers frames numbered 1 to 49 after
        // this resume.
        frameId = 0;
        mCardboardApi.onResume();
    	
        if (mPlatform!=null&&mPlatform.performanceLevel>0) {
        }

        if (trackerNative!=null) {
            trackerNative.onResume();
        }

        if(mReceiver==null&&mContext!=null){
            mReceiver=new NVRActionReceiver();
            IntentFilter filter=new IntentFilter("com.brisato.vr.sdk.action.reset");
            mContext.registerReceiver(mReceiver,filter);
        }
    }
    
    /**
     * While true, transHeadInfo forces the identity head view; only the lock and unlock methods
     * change it.
     */
    boolean isLockTracker=false;

    /**
     * Resets the head tracker.
     */
    @Override
    public void resetHeadTracker() {
        if(mCardboardApi==null)
            return;
        // Both the Cardboard tracker and, when present, the native tracker are reset, so whichever
        // pose source is in use starts from the new origin.
        mCardboardApi.resetHeadTracker();
        if(trackerNative!=null){
            trackerNative.reset();
        }
    }

    /**
     * Called when a new frame starts to render.
     */
    public void onNewFrame(HeadTransform headTransform) {
        // Worked case: at performance level 2 after a resume, frames 1 to 49 only clear the
        // buffers and return before onPreFrame, and frame 50 is the first handed to the renderer.
        // glClearColor runs after glClear, so the red color applies to the following clear.
        if(mRenderer!=null){
            frameId++;
            // on high performance levels the first frames after resume are only cleared to red
            if (frameId < 50&&mPlatform!=null&&mPlatform.performanceLevel>=2&&resumed) {
            	needClearColor=true;
            	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            	GLES20.glClearColor(1, 0, 0, 1);
            	return;
            }
            needClearColor=false;
            // The renderer receives the shared HeadInfo, which is updated in place on every frame.
            mRenderer.onPreFrame(transHeadInfo(headTransform));
        }
    }

    /**
     * Called when the frame ends.
     */
    public void onFinishFrame(Viewport viewport) {
        if(mRenderer!=null){
            mRenderer.onFinFrame();
        }
        if(collection!=null){
            collection.countFrame();
        }
    }

    public void onDrawEye(Eye eye) {
        if(mRenderer!=null){
            if(needClearColor)
                return;
            // Applied on the first drawn eye instead of in the constructor, and the flag makes it
            // run once per instance.
            if(!hasDistortionCorrection){
                hasDistortionCorrection=true;
                mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION==1);

                mCardboardApi.setAlignmentMarkerEnabled(false);
                mCardboardApi.setLowLatencyModeEnabled(false);
            }
            // Each eye clears color and depth before the renderer draws, so the left eye's output
            // does not leak into the right.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            NVREye nvrEye=transEye(eye);
            mRenderer.onDrawEye(nvrEye);

            if(showSDKGaze){
                // Creates the marker for the current mode if onSurfaceCreated has not already made
                // it.
                if((useTexturePoint&&gazeTextureRect==null)||(!useTexturePoint&&pointUI==null))
                    initPointInfo();
                Gaze point=brisatoVRView.getGaze();

                // A color change rebuilds the texture in texture mode or recolors the point
                // renderer, then clears the flag so the work happens once per change.
                if(point.colorChanged){
                    reCreateGazeTextureId();
                    if(pointUI!=null){
                        pointUI.setColor(point.r,point.g,point.b);
                    }
                    point.colorChanged=false;
                }
                //set eye projection
                MatrixStack.setProjectionMatrix(nvrEye.getPerspectiveMatrix());
                // The sensor matrix is the eye view times the MatrixStack view matrix, which is
                // the look-at set in onSurfaceCreated.
                Matrix.multiplyMM(cameraView,0,nvrEye.getView(),0,MatrixStack.getViewMatrix(),0);
                MatrixStack.setSensorMatrix(cameraView);

                MatrixStack.push();

                CardboardDeviceParams params=mCardboardApi.getCardboardDeviceParams();
                float inter_lens_dis=params.getInterLensDistance();

                // The marker is shifted sideways by half the Cardboard inter-lens distance,
                // positive for the left eye and negative for the right; a distance of 0.064 gives
                // +0.032 and -0.032. It is then moved along z by the gaze distance.
                float move= eye.getType()==Eye.Type.LEFT?inter_lens_dis/2.0f:-inter_lens_dis/2.0f;
                MatrixStack.translate(move, 0, point.getDistance());
                // Any gaze size above 3 falls back to index 0: size 2 gives 0.042, size 7 gives
                // 0.025.
                float size=gazeTextureRectSize[point.size>3?0:point.size];
                MatrixStack.scale(size,size,1);
                if(useTexturePoint&&gazeTextureRect!=null)
                    gazeTextureRect.draw(gazeTexureId,false,true);
                else{
                    if(pointUI!=null)
                        pointUI.draw(size);
                }
                // Popping matches the push above, so the next eye starts from the same stack
                // state.
                MatrixStack.pop();
            }
        }
    }

    public void onRendererShutdown() {
        if(mRenderer!=null){
            mRenderer.onRendererShutdown();
        }
    }

    /**
     * Notify the renderer if the surface changes.
     * @param width
     * @param height
     */
    @Override
    public void onSurfaceChanged(int width , int height) {
    	if(mRenderer!=null){
    		mRenderer.onSurfaceChanged(width, height);
    	}
    }

    /**
     * Notify the renderer if the surface is created.
     */
    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        if(mRenderer!=null){
            mRenderer.onSurfaceCreated(eglConfig);
            // The matrix stack is reset and looks from the origin toward -z with y up, and the
            // gaze marker is created while the new GL context is current.
            MatrixStack.reset();
            MatrixStack.setLookAt(0f, 0f, 0f,
                    0f, 0f, -1f, 0f, 1f, 0f);
            initPointInfo();
        }
    }

    /**
     * Creates only the marker for the current mode and only if it is missing; texture mode builds
     * a 1x1 quad and a texture from the gaze bitmap with color components 1, 1, 1.
     */
    private void initPointInfo(){
        if(useTexturePoint&&gazeTextureRect==null){
            gazeTextureRect=new QuadRenderer(mContext,1,1);
            gazeTexureId=NVRUtils.initTexture(NVRUtils.getGazeBmp(1,1,1),true);
        }
        else if(!useTexturePoint&&pointUI==null){
            pointUI=new PointRenderer();
        }
    }

    private void reCreateGazeTextureId(){
        if(useTexturePoint){
            // The old texture is deleted before its replacement is made, so repeated color changes
            // do not pile up textures; point mode has no texture to replace.
            GLES20.glDeleteTextures(1,new int[]{gazeTexureId},0);
            float[] temp=brisatoVRView.getGaze().getColor();
            gazeTexureId=NVRUtils.initTexture(NVRUtils.getGazeBmp(temp[0],temp[1],temp[2]),true);
        }
    }

    /**
     * translate cardboard eye to NVR eye
     */
    public NVREye transEye(Eye eye){
        // Starts from the Cardboard eye view and swaps in the native tracker's view in NVR mode.
        // The result is one of two shared NVREye objects updated in place, so it changes on later
        // frames; any eye type other than left or right gives null.
        float[] temp=eye.getEyeView();
        if(NvrAuth.activityMode== BrisatoVRActivity.TrackerType.NVR&&trackerNative!=null){
            temp=trackerNative.getEyeView(eye.getType());
        }
        if(eye.getType()==Eye.Type.LEFT){
            leftEye.updateView(temp);
            return leftEye;
        }
        else if(eye.getType()==Eye.Type.RIGHT){
            rightEye.updateView(temp);
            return rightEye;
        }
            return null;
    }

    /**
     * translate cardboard headtransform to NVR HeadInfo
     */
    public HeadInfo transHeadInfo(HeadTransform transform){
        // Three sources are applied in order and the last one wins: the Cardboard head view, then
        // the native tracker's in NVR mode, then identity while locked.
        float[] temp=new float[16];
        transform.getHeadView(temp,0);

        headInfo.updateHeadView(temp);
        if(NvrAuth.activityMode== BrisatoVRActivity.TrackerType.NVR&&trackerNative!=null){
            float[] tempP = trackerNative.getHeadInfo(40000000L).getHeadView();
            headInfo.updateHeadView(tempP);
        }

        if(isLockTracker){
        	headInfo.updateHeadView(unitMatrix);
        }
        return headInfo;
    }

    /**
     * translate cardboard viewport to NVR viewport
     */
    public NVRViewPort transViewPort(Viewport viewPort){
        // Copies into the single shared viewport, so the returned object is overwritten on every
        // call.
        this.viewPort.x=viewPort.x;
        this.viewPort.y=viewPort.y;
        this.viewPort.width=viewPort.width;
        this.viewPort.height=viewPort.height;
        return this.viewPort;
    }

    /**
     * Load nvr vr parameter including lens eye fov and cardboard device parameters
     */
    @Override
    public void setNVRConfig(NVRConfig config){
    	Log.d("ccc", "[ Cardboard setNVRConfig ]LOAD VR CONFIG: " + (config==null?"config is null":config.toFullString()) );
        if(mCardboardApi==null)
        	return;
        if(config==null)
            return;
        // Only the left-eye FOV values are used, passed in left, right, top, bottom order, and
        // both eyes receive the same parameters.
        setFov(config.getLeft_eye_fov_left(), config.getLeft_eye_fov_right(), config.getLeft_eye_fov_top(), config.getLeft_eye_fov_bottom());
        // Device parameters are looked up by the config's own channel; a null result leaves the
        // Cardboard parameters unchanged.
        CardboardDeviceParams param=config.getCardboardParam(config.getChannel());
        if(param!=null)
            mCardboardApi.updateCardboardDeviceParams(param);
    }
    
    /**
     * Load nvr left eye and right eye perspective with near and far parameter
     * @param near
     * @param far
     */
    public void setPerspective(float near, float far){
    	// Changes only the near and far planes of both eyes; the FOV set through setFov is kept.
    	if(leftEye!=null)
            leftEye.setPerspectiveZ(near, far);
    	if(rightEye!=null)
    	    rightEye.setPerspectiveZ(near, far);
    }
    
    /**
     * Load nvr left eye and right eye fov with left right top and bottom fov angle
     * @param l
     * @param r
     * @param t
     * @param b
     */
    public void setFov(float l, float r, float t, float b){
        // Writes into the shared mPara and then pushes it to both eyes, so left and right always
        // end up with the same FOV.
        if(mPara!=null){
        	mPara.setLeft(l);
        	mPara.setRight(r);
        	mPara.setTop(t);
        	mPara.setBottom(b);
        }
    	if(leftEye!=null)
            leftEye.updateViewParam(mPara);
    	if(rightEye!=null)
    	    rightEye.updateViewParam(mPara);
    }

    private boolean isUseVREngine=true;
    
    @Override
	public void setFPS(boolean isOpen) {
    	
		// Opening creates a counter without starting it; closing stops it and drops it, after
		// which enableFPS has nothing to act on.
		if(isOpen){
			if(collection==null){
				collection=new FpsCounter();
			}
		}
		else{
			if(collection!=null){
				collection.stop();
				collection=null;
			}
		}
		
	}

    @Override
	public void enableFPS(boolean isEnable) {
		// Starts or stops only a counter that setFPS has already created.
		if(collection!=null){
			if(isEnable){
				collection.start();
			}
			else{
				collection.stop();
			}
		}
	}

	@Override
	public boolean isEnableFPS() {
		// Reports whether a counter exists, not whether it is running.
		return collection!=null;
	}

	@Override
	public int getAPILevel() {
		return 1;
	}

	@Override
	public int getInputKey(int key) {
		// Maps gamepad B to back and A to DPAD center, passes the four directions and the mode key
		// through unchanged, and returns -1 for any other code, for example KEYCODE_BUTTON_X.
		switch (key) {
			case KeyEvent.KEYCODE_BACK:
		    case KeyEvent.KEYCODE_BUTTON_B:
		    	return KeyEvent.KEYCODE_BACK;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
				return KeyEvent.KEYCODE_DPAD_CENTER;
			case KeyEvent.KEYCODE_DPAD_UP:
				return KeyEvent.KEYCODE_DPAD_UP;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return KeyEvent.KEYCODE_DPAD_DOWN;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return KeyEvent.KEYCODE_DPAD_LEFT;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return KeyEvent.KEYCODE_DPAD_RIGHT;
		    case KeyEvent.KEYCODE_BUTTON_MODE:
		    	return KeyEvent.KEYCODE_BUTTON_MODE;
			default:
				return -1;
		}
	}

	@Override
	public void lockTracker() {
		// A second call is ignored until unlockTracker runs; both eyes lock with mode 0 and the
		// flag makes transHeadInfo return the identity head view.
		if(isLockTracker)
    		return;
		if(leftEye!=null)
            leftEye.lock(0);
    	if(rightEye!=null)
    	    rightEye.lock(0);
    	isLockTracker=true;
	}
	
	@Override
	public void lockTrackerFront() {
		if(isLockTracker)
			return;
		// The head tracker is reset before both eyes lock with mode 1; if already locked, neither
		// the reset nor the lock happens.
		resetHeadTracker();
		if(leftEye!=null)
            leftEye.lock(1);
    	if(rightEye!=null)
    	    rightEye.lock(1);
    	isLockTracker=true;
	}

	@Override
	public void unlockTracker() {
		// Unlocks only when locked, so repeated calls have no extra effect on the eyes.
		if(!isLockTracker)
    		return;
		if(leftEye!=null)
            leftEye.unlock();
    	if(rightEye!=null)
    	    rightEye.unlock();
    	isLockTracker=false;
	}

    private PointRenderer pointUI;
    private QuadRenderer gazeTextureRect;
    private boolean useTexturePoint=false;
    /**
     * Marker sizes indexed by the gaze size in onDrawEye; indexes above 3 use the first entry.
     */
    private float[] gazeTextureRectSize=new float[]{0.025f,0.066f,0.042f,0.010f};
    private int gazeTexureId;
    /**
     * Set by showGaze and cleared by hideGaze; onDrawEye draws the marker only while it is true.
     */
    private boolean showSDKGaze=false;


    private BrisatoVRView brisatoVRView;
    float[] cameraView = new float[16];

    @Override
    public void setVRView(BrisatoVRView brisatoVRView) {
        this.brisatoVRView=brisatoVRView;
    }

    @Override
    public boolean showGaze(){
        showSDKGaze=true;
        return true;
    }

    @Override
    public void hideGaze() {
        showSDKGaze=false;
    }

	private SensorManager mSensorManager;

    private TrackerNative trackerNative;

	@Override
	public void registerSensorEventListener(SensorEventListener listener) {
		// Without a native tracker the gyroscope is registered on the default SensorManager with a
		// 2500 microsecond sampling period, which asks for 400 Hz; otherwise the native tracker
		// takes the listener. Unregistering chooses its target by the same test.
		if(trackerNative==null)
			getDefaultSensorManager().registerListener(listener, getDefaultSensorManager().getDefaultSensor(Sensor.TYPE_GYROSCOPE),2500);
		else
			trackerNative.registerSensorEventListener(listener);
	}

	private SensorManager getDefaultSensorManager() {

		// Looked up lazily on first use and then cached.
		if(mSensorManager==null)
			mSensorManager=(SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		
		return mSensorManager;
	}
	
	@Override
	public void unRegisterSensorEventListener(SensorEventListener listener) {
		if(trackerNative==null)
			getDefaultSensorManager().unregisterListener(listener);
		else
			trackerNative.unRegisterSensorEventListener(listener);
	}

    private NVRTrackerListener trackerListener;

    @Override
    public void destory() {
    }

    /**
     * While true, reset broadcasts do not reset the tracker, though the tracker listener is still
     * notified.
     */
    boolean interceptTrackerReset=false;

    @Override
    public void interceptTrackerResetRev() {
        interceptTrackerReset=true;
    }

    @Override
    public void resumeTrackerResetRev() {
        interceptTrackerReset=false;
    }

    @Override
	public void setNVRTrackerListener(NVRTrackerListener listener) {
		trackerListener=listener;
	}

	IBrisatoVRManager mBrisatoVROSManger=null;

    @Override
    public void setUseVREngine(boolean useVREngine) {
        // Whatever the argument, the flag is set true and the config is reloaded from the system
        // service.
        this.isUseVREngine = true;
        if(isUseVREngine)
            setNVRConfig(getCardboardConfig());
    }

    @Override
    public boolean isUseVREngine(){
        return isUseVREngine;
    }

	@Override
	public Platform getPlatform() {
		return mPlatform;
	}

    @Override
    public HeadInfo preDraw() {
        return null;
    }

    @Override
    public void postDraw() {

    }

    @Override
    public boolean startIntent(Intent intent) {
        if (mContext==null) return false;
        if (intent==null) return false;
        
        // Returns false for a missing context or intent; the intent itself is sent through the
        // stored activity.
        return BrisatoVRApi.sendIntent(mActivity, intent);
    }

	@Override
	public boolean startIntent(String packageName) {

        // The package name is turned into its launch intent through the activity before sending.
        if (mActivity==null||packageName==null)
        	{Log.e("ccc", "startIntent failed , mActivity is null !");return false;}

        return BrisatoVRApi.sendIntent(mActivity, BrisatoVRApi.getLaunchIntentForPackage(mActivity,packageName));

	}

	@Override
	public IBrisatoVRManager getBrisatoVRManager() {
		return mBrisatoVROSManger;
	}

    @Override
    public float[] getNVRConfigArray() {
        return getNVREngineConfigArray(true);
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void setSurfaceView(GLSurfaceView sf) {
        sf.setEGLContextFactory(new EglContextFactory());
        sf.setEGLWindowSurfaceFactory(new EglSurfaceFactory());
    }

    private boolean isValidCategory(Activity activity){
        // A null activity passes, an activity whose class name matches the string below passes at
        // once, and any other activity passes only if NvrAuth finds the NVR category on it.
        if(activity==null)
            return true;
        boolean epicgamesFlag = activity!=null&&activity.getClass().getName().equals("com.epicgames.ue4.GameActivity");//epic games activity
        if(epicgamesFlag)
            return true;
        if(activity!=null&&!NvrAuth.hasNvrActivity(activity))
            return false;
        return true;
    }

    @Override
    public void setActivity(Activity activity) {
        // mActivity is replaced before the check, so it stays set even when the exception is
        // thrown; the intent token is stored only after the check passes.
        mActivity=activity;
        if(!isValidCategory(mActivity)) {
            throw new IllegalArgumentException("\n" +
                    "NVR CATEGORY CHECK FAILED: " +
                    " " + "com.brisato.intent.category.NVR" + " is not declared as category in activity tag." +
                    " Do you forget to register it in AndroidManifest.xml?" +
                    "\n");
        }
        if(mActivity!=null)
            NvrAuth.storeIntentToken(activity);
    }

    @Override
    public void setGazeDistance(float distance) {
        if(brisatoVRView!=null){
            brisatoVRView.getGaze().setDistance(distance);
        }
    }

    @Override
    public void setGazeColor(float r, float g, float b) {
        if(brisatoVRView!=null){
            brisatoVRView.getGaze().setColor(r,g,b);
        }
    }

    @Override
    public void setGazeSize(int size) {
        if(brisatoVRView!=null){
            brisatoVRView.getGaze().setSize(size);
        }
    }

    /**
     * Direct rendering is reported as both enabled and supported, and setEnableDirectRender has no
     * effect.
     */
    @Override
    public boolean isEnableDirectRender() {
        return true;
    }

    @Override
    public boolean isSupportDirectRender() {
        return true;
    }
    
    @Override
    public void setEnableDirectRender(boolean enable) {

    }

    @Override
    public void setNVRGLStateListener(NVRGLStateListener mCB) {
        mGLStateListener = mCB;
    }

    private boolean isLoadEngineConfig(boolean full){
        // Returns false without a system service, when the array for the chosen key is null or
        // empty, or when its last four entries are all zero; otherwise it returns isUseVREngine().
        // Example: {1.5, 0, 0, 0, 0} gives false, {1.5, 2, 0, 0, 0} gives isUseVREngine(). Arrays
        // of one to three entries skip the zero test.
        if(mBrisatoVROSManger!=null){
            float[] temp=mBrisatoVROSManger.getParametersFloatArray(full?SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL:SYSTEM_PARAMETER_KEY_ENGINE_CFG);
            if(temp==null||temp.length==0)
                return false;
            if(temp!=null&&temp.length>=4){
                if(temp[temp.length-1]==0&&temp[temp.length-2]==0&&temp[temp.length-3]==0&&temp[temp.length-4]==0)
                    return false;
            }
            return isUseVREngine();
        }
        return false;
    }

    @Override
    public float[] getNVREngineConfigArray(boolean full) {
        // With a usable engine config, the array is returned only for an OS service code of 2 or
        // more and an empty array otherwise; without one, it falls back to the manager's full or
        // short NVR config. Without a service or platform the result is an empty array.
        if(mBrisatoVROSManger!=null&&mPlatform!=null){
            boolean useCfg= isLoadEngineConfig(full);
            if(useCfg){
                int version=mPlatform.getOSServiceCode();
                if(version>=2)
                    return mBrisatoVROSManger.getParametersFloatArray(full?SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL:SYSTEM_PARAMETER_KEY_ENGINE_CFG);
                else
                    return new float[]{};
            }
            else{
                if(mBrisatoVROSManger!=null){
                    if(full)
                        return mBrisatoVROSManger.getNVRConfigFull();
                    else
                        return mBrisatoVROSManger.getNVRConfig();
                }
            }
        }
        return new float[]{};
    }

    @Override
    public int getParameterIFromJni(int key) {
        return 0;
    }

    @Override
    public void setEnableDTRPolicy(boolean enableDTR) {
    }

    @Override
    public boolean isEnableDTRPolicy() {
        return false;
    }

    @Override
    public void setSystemVRMode(int model) {
        // Without a system service a broadcast carries vr_mode true for any nonzero model: 2 gives
        // true, 0 gives false.
        if(mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setSystemVRMode(model);
        } else if(mContext != null){
            Intent intent=new Intent("com.brisato.vr.sdk.action.switchvr");
            intent.putExtra("vr_mode", model!=0);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void switchSystemVRMode() {
        if(mBrisatoVROSManger != null) {
            // Acts only with a system service, passing 1000; there is no broadcast fallback.
            mBrisatoVROSManger.setSystemVRMode(1000);
        }
    }

    @Override
    public void regHandleNKey(int model) {
        if(mBrisatoVROSManger != null) {
            // Only model 1 enables the handler; any other value, such as 0 or 2, disables it, both
            // here and in the broadcast below.
            mBrisatoVROSManger.setNKeyHandler(model == 1);
        } else if(mContext != null){
            Intent intent=new Intent("com.brisato.mode.self.action");
            intent.putExtra("brisato_mode", model==1);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    public boolean isInterceptTrackerReset() {
        return interceptTrackerReset;
    }

    @Override
    public NVRTrackerListener getNVRTrackerListener() {
        return trackerListener;
    }

    @Override
    public void onVRConfigLoaded(NVRConfig config) {
        // The system service config, when it can be built, takes precedence over the one passed in
        // from BrisatoVRManager.
        if(mBrisatoVROSManger!=null){
            NVRConfig temp=getCardboardConfig();
            if(temp!=null)
                config=temp;
        }
        setNVRConfig(config);
        synchronized (mConfigLock){
            // notify wakes one thread waiting in getNVRConfigFullStr, cutting its 500 ms wait
            // short.
            mConfigLock.notify();
        }
    }

    @Override
    public void onResetHeadTracker() {
        resetHeadTracker();
    }

    @Override
    public void onFPSEnable(boolean enabled) {
        // Whatever the flag, the counter is created if needed and started.
        setFPS(true);
        enableFPS(true);
    }

    @Override
    public int getNVRTest() {
        return 0;
    }

    @Override
    public void setDisplayQuality(int level) {}

    @Override
    public void setEnableFPS(boolean isEnable) {}

    @Override
    public String getResultStr() {
        return null;
    }
    
    @Override
    public String getClientPackageName() {
        if(mContext==null)
            return "";
        else
            return mContext.getPackageName();
    }

    /**
     * Multi-view is reported unsupported and disabled, and setEnableMultiView has no effect.
     */
    @Override
    public boolean isSupportMultiView2() {
        return false;
    }

    @Override
    public void setEnableMultiView(boolean enable) {
    }

    @Override
    public boolean isEnableMultiView() {
        return false;
    }

    @Override
    public boolean isSupportMultiView() {
        return false;
    }

    @Override
    public String getChannel() {
        // The system service's channel wins, then the BrisatoVRManager's, and an empty string is
        // returned when neither exists.
        if(mBrisatoVROSManger!=null){
            return mBrisatoVROSManger.getChannelCode();
        }
        else if(mVRManager!=null){
        	return mVRManager.getChannel();
        }
        return "";
    }

    @Override
    public void onLowPowerMode(boolean enable){}

    @Override
    public void setLowPowerMode(boolean enable){}

    @Override
    public void lockTrackerToFront() {
        lockTrackerFront();
    }

    /**
     * Created only when no system service exists; it supplies the channel and the fallback config
     * string.
     */
    BrisatoVRManager mVRManager=null;

    @Override
    public void setGameMode(boolean gameMode) {
    }

    @Override
    public void setEnableMSAA(boolean uselMSAA) {
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void setPerformanceLevel(int level) {
    }

    @Override
    public void setCPUPerformanceLevel(int level) {
    }

    @Override
    public void setGPUPerformanceLevel(int level) {
    }

    @Override
    public void setProjectionNearFar(float near, float far) {
        setPerspective(near, far);
    }

    /**
     * DTR, render mode, time warp and video mode all report off or zero, and their setters have no
     * effect.
     */
    @Override
    public boolean isSupportDTR() {
        return false;
    }

    @Override
    public void setRenderMode(int mode) {
    }

    @Override
    public int getRenderMode() {
        return 0;
    }

    @Override
    public int preDrawEye(int eye) {
        return 0;
    }

    @Override
    public void postDrawEye(int eye) {
    }

    @Override
    public NVREye[] getRenderEyes() {
        return null;
    }

    @Override
    public void requestRender() {
    }

    @Override
    public void setDTRMode(boolean dtr){
    }

    @Override
    public void setDTRLevel(int level){
    }

    @Override
    public boolean isDTRMode(){
        return false;
    }

    @Override
    public int getDTRLevel(){
        return 0;
    }

    @Override
    public void startVideoMode() {

    }

    @Override
    public void stopVideoMode() {

    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    @Override
    public void notifyVideoFrameUpdate() {

    }

    @Override
    public void setTimeWarpEnable(boolean enable) {

    }

    @Override
    public boolean isTimeWarpEnabled() {
        return false;
    }

    float[] getNVRConfigFull(){
        // Non-empty only with a system service, a platform and an OS service code of 2 or more;
        // its own fallbacks are empty arrays rather than null.
        if(mBrisatoVROSManger!=null&&mPlatform!=null){
            int serviceVersion=mPlatform.getOSServiceCode();
            if(serviceVersion>=2){
                return getNVREngineConfigArray(true);
            }
            else{
                return new float[]{};
            }
        }
        else
            return new float[]{};
    }

    @Override
    public String getNVRConfigFullStr() {
        float[] temp=getNVRConfigFull();
        // An empty array takes the BrisatoVRManager path, which waits up to 500 ms for
        // onVRConfigLoaded; wait returns on either notify or timeout without saying which. The
        // manager's config, or a default NVRConfig when it is null, is then turned into a string.
        if(temp.length==0){
            if(mVRManager!=null){
                synchronized (mConfigLock){
                    try {
                        mConfigLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                NVRConfig config=mVRManager.getNVRConfig();
                if(config==null){
                    Log.e(Logger.tag,"NVRConfig is null from BrisatoVRManager !!!");
                    config=new NVRConfig();
                }
                return config.toFullString();
            }
        	else{
                Log.e(Logger.tag,"BrisatoVRManager is null from brisatoVRServiceGL !!!");
	            return "";
	        }
        }else{
            String temp2="";
            // Each value is followed by an underscore, so {1.0, 2.5} gives "1.0_2.5_".
            for(float value:temp){
                temp2+=value+"_";
            }
            return temp2;
        }
    }

    @Override
    public BrisatoVRManager getOldBrisatoVRManager() {
        return mVRManager;
    }
}
