/*
 * Lets a caller's GL render loop display a notification view that is loaded at runtime from a jar
 * on the device. sendCmd takes integer command codes with comma-separated string arguments. INIT
 * makes a framebuffer over a caller-supplied texture, plus an external OES texture wrapped in a
 * SurfaceTexture that the view draws into. COPY_TEXTURE draws that external texture into the
 * framebuffer on the GL thread. A countdown shared by onPreDraw on the UI thread and copyTexture
 * limits copying to the frames after each view redraw. The status field reports progress, and
 * DESTROY frees the GL objects and detaches the view.
 */
package com.brisato.lib.vr.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.model.BrisatoTexture2DUI;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import x.core.ui.view.XAndroidView;

/**
 * Implements OnPreDrawListener because init registers this object on the notification view, so
 * every view redraw re-arms the copy countdown.
 */
public class BrisatoUnityNotification implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Command codes for sendCmd. Any other code does nothing and returns -1.
     */
    public static final int CMD_ID_INIT = 1;
    public static final int CMD_ID_CLICK = 2;
    public static final int CMD_ID_HOVER = 3;
    public static final int CMD_ID_COPY_TEXTURE = 4;
    public static final int CMD_ID_GET_STATUS = 5;
    public static final int CMD_ID_DESTROY = 6;

    /**
     * getNotificationView joins this with JAR_NAME to find the jar. The class JAR_CLASSNAME in it
     * must have a Context constructor and a no-argument getXAndroidView method.
     */
    private static final String JAR_PATH = "system/etc/notification";
    private static final String JAR_NAME = "notificationbar.jar";
    private static final String JAR_CLASSNAME = "com.brisato.notificationbar.NotificationManager";

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonInstance {
        static BrisatoUnityNotification instance = new BrisatoUnityNotification();
    }

    public static BrisatoUnityNotification getInstance() {
        return SingletonInstance.instance;
    }
    private Class libProviderClazz;
    private Object libProviderObj;
    private SurfaceTexture mSurfaceTexture;
    private Activity mActivity;
    /**
     * Texture transform handed to drawExtTexture. Only init writes it, and it writes the identity
     * matrix.
     */
    private float[] textureMatArray = new float[16];
    private int textureWidth, textureHeight;
    private int targetUnityTextureId;
    private int fboId;
    /**
     * -1 means no texture is allocated. releaseNotificationTextureId deletes only positive ids.
     */
    private int mNotificationTextureId = -1;
    private BrisatoTexture2DUI brisatoTexture2DUI;

    /**
     * Copy countdown. copyTexture refuses to copy once this is below zero and otherwise decrements
     * it, so a value of 20 allows 21 copies (20 down to 0). init sets it to 20 and onPreDraw sets
     * it to 10.
     */
    private int needRefreshTexture = 20;//尝试刷新n次

    /**
     * -1无效 0进行中 1正常后台 2 已经销毁了 -2 出错 初始化失败
     */
    private int status = -1;

    private XAndroidView mNotificationView;

    private BrisatoUnityNotification() {
    }

    /**
     * Must be called before any INIT command, because getNotificationView uses mActivity for the
     * dex output directory and the class loader.
     */
    public void initActivity( Activity activity) {
        mActivity = activity;
        getNotificationView();
    }

    public int sendCmd(int cmd) {
        return sendCmd(cmd, null);
    }

    /**
     * parms is "textureId,width,height" for INIT (for example "5,1024,512") and "x,y" for CLICK
     * and HOVER. For these three commands a null parms, too few fields or a non-numeric field
     * throws. COPY_TEXTURE returns 1 or 0, and GET_STATUS returns the status code.
     */
    public int sendCmd(int cmd, String parms) {
        switch (cmd) {
            case CMD_ID_INIT: {
                if (mNotificationView == null) {
                    getNotificationView();
                }
                String[] arr = parms.split(",");
                targetUnityTextureId = Integer.valueOf(arr[0]);
                textureWidth = Integer.valueOf(arr[1]);
                textureHeight = Integer.valueOf(arr[2]);
                init();
                // Status becomes 0 only when the view loaded. Otherwise getNotificationView has
                // already set -2, although the GL setup in init still ran.
                if (mNotificationView != null) {
                    status = 0;
                }
                break;
            }
            case CMD_ID_CLICK: {
                String[] arr = parms.split(",");
                notificationOnClick(Float.valueOf(arr[0]), Float.valueOf(arr[1]));
                break;
            }
            case CMD_ID_HOVER: {
                String[] arr = parms.split(",");
                notificationOnHover(Float.valueOf(arr[0]), Float.valueOf(arr[1]));
                break;
            }
            case CMD_ID_COPY_TEXTURE: {
                return copyTexture() ? 1 : 0;
            }
            case CMD_ID_GET_STATUS: {
                return status;
            }
            case CMD_ID_DESTROY: {
                destroy();
                break;
            }
        }
        // INIT, CLICK, HOVER, DESTROY and unknown codes all return -1.
        return -1;
    }

    /**
     * Must run on the GL thread because it deletes GL objects. The view gives up the surface
     * before the SurfaceTexture is released, and the status ends at 2.
     */
    private void destroy() {
        releaseNotificationTextureId();
        releaseNotificationView();
        if (fboId > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);
            fboId = 0;
        }
        if (brisatoTexture2DUI != null) {
            brisatoTexture2DUI.unBind();
            brisatoTexture2DUI = null;
        }
        if (mSurfaceTexture != null) {
            try {
                mSurfaceTexture.release();
            } catch ( Exception e) {
                e.printStackTrace();
            }
            mSurfaceTexture = null;
        }
        status = 2;
    }

    /**
     * Runs on the GL thread once per frame. It returns false before INIT has made a framebuffer,
     * or when the countdown is spent because the view has not redrawn.
     */
    private boolean copyTexture() {
        if (fboId == 0 || textureWidth == 0) {
            return false;
        }
        if (brisatoTexture2DUI == null) {
            brisatoTexture2DUI = new BrisatoTexture2DUI(null);
        }
        // Locked because onPreDraw writes the counter from the UI thread.
        synchronized (this) {
            if (needRefreshTexture < 0) {
                return false;
            }
            needRefreshTexture--;
        }
        if (mSurfaceTexture != null) {
            // Latches the newest frame the view posted into the OES texture before it is drawn.
            mSurfaceTexture.updateTexImage();
        }

        // Saves the caller's viewport and framebuffer binding so both can be restored after the
        // draw.
        int[] x = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, x, 0);

        int[] b = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, b, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		// The viewport matches the target texture size, so the draw covers the whole texture.
		GLES20.glViewport(0, 0, textureWidth, textureHeight);

        brisatoTexture2DUI.drawExtTexture(-1, mNotificationTextureId, textureMatArray);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, b[0]);
        GLES20.glViewport(x[0], x[1], x[2], x[3]);

        // Status 1 means at least one frame has been copied.
        status = 1;
        return true;
    }


    /**
     * GL thread only. It reallocates the target texture as width by height RGBA with no initial
     * data. Calling it again frees the previous framebuffer, OES texture and SurfaceTexture first,
     * so nothing is leaked.
     */
    private void init() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetUnityTextureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        if (fboId > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);
            fboId = 0;
        }
        releaseNotificationTextureId();
        if (mSurfaceTexture != null) {
            if (null != mNotificationView) {
                mNotificationView.removeSurface();
            }
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        fboId = fb[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        // Attaching the target texture as colour attachment 0 means draws into fboId land in that
        // texture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, targetUnityTextureId, 0);

        // Clears the new texture storage, whose contents are otherwise undefined.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // The view renders through the SurfaceTexture, and each updateTexImage call lands its
        // frame in this OES texture. The buffer size is set to the texture size.
        mNotificationTextureId = NVRUtils.createOESTextureID();

        mSurfaceTexture = new SurfaceTexture(mNotificationTextureId);
        mSurfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
        Matrix.setIdentityM(textureMatArray, 0);
        if (null != mNotificationView) {
            mNotificationView.setEatKeyEvent(true);
            mNotificationView.setOnPreDrawListener(this);
            // View changes must happen on the UI thread. The first INIT attaches the view at the
            // texture size, and later INITs only invalidate it so it redraws into the new surface.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNotificationView.setSurfaceTexture(mSurfaceTexture);
                    if (null == mNotificationView.getParent()) {
                        mActivity.addContentView(mNotificationView, new FrameLayout.LayoutParams(textureWidth, textureHeight));
                    } else {
                        mNotificationView.invalidate();
                    }
                }
            });
        }

        needRefreshTexture = 20;
    }

    /**
     * 测试弹Toast在texture上的渲染
     */
    private void testToastView() {
        // Debug helper that lays out a toast view and draws it once into the SurfaceTexture
        // through a software canvas.
        Toast toast = Toast.makeText(mActivity.getApplicationContext(),"ABCDEFGHIJK", Toast.LENGTH_SHORT);

        View view = toast.getView();
        view.measure(0, 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // unlockCanvasAndPost queues the frame, and copyTexture picks it up through
        // updateTexImage.
        Surface sur = new Surface(mSurfaceTexture);
        try {
            Canvas canvas = sur.lockCanvas(null);
            view.draw(canvas);
            sur.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            Log.e("ccc", "lockCanvas threw exception");
        }

    }
    /**
     * 测试MediaPlayer在texture上的渲染
     */
    private void testMediaPlayer() {

        // Debug helper that sends video decoder output into the SurfaceTexture and starts playback
        // once preparation finishes.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource("sdcard/2dnormal.mp4");
            Surface surface = new Surface(mSurfaceTexture);
            mp.setSurface(surface);
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("ccc", "onError--->" + what + "," + extra);
                    return false;
                }
            });
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d("ccc", "--------------------play");
                    mp.start();
                }
            });
            mp.prepareAsync();
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards hover coordinates to the view, and does nothing while no view is loaded.
     */
    private void notificationOnHover(float x, float y) {
        if (null != mNotificationView) {
            mNotificationView.onHover(x, y);
        }

    }

    /**
     * Forwards click coordinates to the view, and does nothing while no view is loaded.
     */
    private void notificationOnClick(float x, float y) {
        if (null != mNotificationView) {
            mNotificationView.onClick(x, y);
        }
    }

    /**
     * Resetting the id to -1 makes a second call a no-op.
     */
    private void releaseNotificationTextureId() {
        if (mNotificationTextureId > 0) {
            int[] tex = {0};
            tex[0] = mNotificationTextureId;
            GLES20.glDeleteTextures(1, tex, 0);
            mNotificationTextureId = -1;
        }
    }

    /**
     * Loads the view only once. The DexClassLoader writes optimized dex into the app-private
     * "outdex" directory and uses the activity's class loader as parent, so XAndroidView resolves
     * to the same type on both sides. If the jar is missing or loading fails, status becomes -2.
     */
    public XAndroidView getNotificationView() {
        if (mNotificationView == null) {
            String notificationPath = JAR_PATH + File.separator + JAR_NAME;
            File defaultJarFile = new File(notificationPath);
            if (defaultJarFile.exists()) {
                File fopt = mActivity.getDir("outdex", 0);
                DexClassLoader dexClassLoader = new DexClassLoader(defaultJarFile.getAbsolutePath(), fopt.getAbsolutePath(), null, mActivity.getClassLoader());
                try {
                    libProviderClazz = dexClassLoader.loadClass(JAR_CLASSNAME);
                    Constructor constructor = libProviderClazz.getConstructor(new Class[]{Context.class});
                    libProviderObj = constructor.newInstance(new Object[]{mActivity});
                    mNotificationView = (XAndroidView) libProviderClazz.getDeclaredMethod("getXAndroidView", new Class[0]).invoke(libProviderObj, new Object[0]);

                    if (null != mNotificationView) {
                        mNotificationView.setActvity(mActivity);
                        Log.d("ccc", "load notification view succ !");
                    } else {
                        Log.e("ccc", "mNotificationView is null !!!!");
                    }
                } catch ( Exception e) {
                    Log.e("ccc", "Why NotificationManager is wrong!!" + e.toString());
                }
            }
        }
        if (mNotificationView == null) {
            status = -2;
        }
        return mNotificationView;
    }

    /**
     * Re-attaches an already attached view using the texture's width and height, on the UI thread.
     */
    public void setNotificationViewSize(final int _w, final int _h) {

        if (null != mNotificationView && null != mActivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mNotificationView && null != mNotificationView.getParent()) {

                        ((ViewGroup) mNotificationView.getParent()).removeView(mNotificationView);
                        mActivity.addContentView(mNotificationView, new FrameLayout.LayoutParams(textureWidth, textureHeight));
                        mNotificationView.invalidate();

                    }
                }
            });
        }

    }

    /**
     * Detaches the surface, then reflectively calls the plug-in's "unbandregist" and drops its
     * references. The view is removed from its parent and cleared later on the UI thread.
     */
    private void releaseNotificationView() {
        if (null != mNotificationView) {
            mNotificationView.removeSurface();
            if (libProviderClazz != null && libProviderObj != null) {
                try {
                    Method unbandmethod = libProviderClazz.getDeclaredMethod("unbandregist", new Class[0]);
                    if (unbandmethod != null) {
                        unbandmethod.invoke(libProviderObj, new Object[0]);
                    }
                } catch ( Exception e) {
                    e.printStackTrace();
                }
                libProviderObj = null;
                libProviderClazz = null;
            }
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mNotificationView != null && mNotificationView.getParent() != null) {
                            ((ViewGroup) mNotificationView.getParent()).removeView(mNotificationView);
                            mNotificationView = null;
                        }
                    }
                });
            }
        }
    }




    /**
     * Called on the UI thread before each view draw. It re-arms the countdown so the next 11
     * copyTexture calls pick up the new content, and returning true lets the draw proceed.
     */
    @Override
    public boolean onPreDraw() {
        synchronized (this) {
            needRefreshTexture = 10;
        }
        return true;
    }
}
