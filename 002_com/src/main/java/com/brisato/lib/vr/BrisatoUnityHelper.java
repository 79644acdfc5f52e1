/*
 * Copies frames from a SurfaceTexture into a caller-supplied 2D GL texture. setTextureId gives
 * that texture storage, wraps it in a framebuffer, and creates an OES texture and SurfaceTexture
 * whose callback marks new input. copyTexture runs on the GL thread each render: it latches the
 * newest frame, draws it into the framebuffer, optionally reads the pixels back for a screenshot,
 * and restores the caller's framebuffer and viewport. status moves from 0 to 1 on setup, to 2
 * after a draw and to 3 on destroy. Every GL call needs a current context on the calling thread.
 */
package com.brisato.lib.vr;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.model.BrisatoTexture2DUI;
import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.nio.IntBuffer;

public class BrisatoUnityHelper implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Replaced by each constructor call and null until the first one, so getInstance returns the
     * most recently constructed helper.
     */
    private static BrisatoUnityHelper instance = null;

    public static BrisatoUnityHelper getInstance() {
        return instance;
    }

    public int getStatus() {
        return status;
    }

    //-1 - not constructed
    //0 - uninit
    //1 - initialized
    //2 - active
    //3 - destroyed
    private int status = -1;

    private int oesTextureId;
    private int viewWidth;
    private int viewHeight;
    private int textureId;
    private BrisatoTexture2DUI brisatoTexture2DUI;
    private SurfaceTexture mSurfaceTexture;

    public BrisatoUnityHelper() {

        instance = this;
        this.status = 0;
    }

    /**
     * proKeyValid is read once here, so a later change in the plugin manager is seen only after
     * this is called again.
     */
    public void initARData() {
        proCheckRequired = true;
        proKeyValid = BrisatoPluginManager.getInstance().isProKeyStore();
    }


    /**
     * Allocates vw×vh storage with no data and replaces any earlier framebuffer, OES texture and
     * SurfaceTexture, so a second call such as a resize discards the old ones. It returns true
     * unconditionally.
     */
    public boolean setTextureId(int textureId, int vw, int vh) {
        viewWidth = vw;
        viewHeight = vh;
        this.textureId = textureId;

        //create texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, viewWidth, viewHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        //FBO bind
        if (fboId > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);
        }
        int[] tmp = new int[1];
        GLES20.glGenFramebuffers(1, tmp, 0);
        fboId = tmp[0];

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);

        // Runs while the new framebuffer is bound, so the target texture starts cleared to the
        // current clear colour.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        //input surface copy
        if (mSurfaceTexture != null) {
            // Detached first so the released surface can no longer refresh lastFrameTime.
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
        }
        if (oesTextureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
        }
        oesTextureId = NVRUtils.createOESTextureID();
        // Producers must fetch the new surface through getSurfaceTexture after each setTextureId,
        // because the old one has been released.
        mSurfaceTexture = new SurfaceTexture(oesTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);

        //matrix
        Matrix.setIdentityM(textureMatArray, 0);

        status = 1;

        return true;
    }

    public int getOESTextureId() {
        return oesTextureId;
    }

    /**
     * Set by onFrameAvailable; cleared by the timeout, stop and destroy.
     */
    private boolean frameAvailable = false;
    /**
     * Compared with the SurfaceTexture timestamp to detect that updateTexImage latched no new
     * frame.
     */
    private long lastFrameTimestamp = 0;
    private int fboId;
    private long lastFrameTime = 0;
    private float[] textureMatArray = new float[16];

    /**
     * 1 提供屏幕截图服务 2 设置截图存储路径
     */

    private boolean screenShotPending = false;
    private NVRScreenShotListener screenShotListener;
    private String screenShotPath;

    /**
     * Only flags the request; the next copyTexture that draws does the capture. A second call
     * before then overwrites the listener and path.
     */
    public void doTakePicture(NVRScreenShotListener listener, String screenshotPath) {
        screenShotListener = listener;
        screenShotPending = true;
        screenShotPath = screenshotPath;
    }

    private boolean proCheckRequired;
    private boolean proKeyValid;

    public boolean copyTexture() {
        return copyTexture(false);
    }

    /**
     * Returns false if the pro check fails, no frame has arrived, setup is missing or the last
     * frame callback is over 2000 ms old. For example, with the timestamp unchanged and the last
     * callback 1500 ms ago it returns true without drawing. At 2500 ms it returns false and resets
     * frameAvailable, so copying resumes only after the next callback.
     */
    public boolean copyTexture(boolean distortionOnChip) {

        if (proCheckRequired) {
            if (!proKeyValid) {
                Log.w("ccc", "\n" +
                        "Waring \n" +
                        "Warning \n" +
                        "Warning , Please Confirm You Are Using A Pro SDK !!! \n\n\n");

                return false;
            }
        }

        // viewWidth stays 0 until setTextureId runs.
        if (!frameAvailable || fboId == 0 || viewWidth == 0) {
            return false;
        }

        if (brisatoTexture2DUI == null) {
            brisatoTexture2DUI = new BrisatoTexture2DUI(null);
        }

        // check timeout

        long curTime = System.currentTimeMillis();
        if (curTime - lastFrameTime > 2000) {
            lastFrameTimestamp = 0;
            frameAvailable = false;
            return false;
        }

        //  update

        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
            long timestamp = mSurfaceTexture.getTimestamp();
            if (timestamp == lastFrameTimestamp) {
                curTime = System.currentTimeMillis();
                if (curTime - lastFrameTime > 2000) {
                    return false;
                } else {
                    return true;
                }
            }
            lastFrameTimestamp = timestamp;

            mSurfaceTexture.getTransformMatrix(textureMatArray);
        }
        //  backup

        int[] backupViewPort = new int[4];
        // The caller's viewport and framebuffer are saved here and restored before returning. Cull
        // face and the buffer bindings changed below are not restored.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, backupViewPort, 0);

        int[] backupFBOId = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, backupFBOId, 0);


        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        // perform

        brisatoTexture2DUI.drawExtTexture(-1, oesTextureId, textureMatArray, distortionOnChip);

        // The pixels come from textureId, which the draw has just filled through fboId.
        if (screenShotPending) {

            //截屏数据会从textureId对应的纹理读取到。

            NVRScreenShotListener listener = screenShotListener;
            String path = screenShotPath;
            int w = viewWidth;
            int h = viewHeight;
            int texture = textureId;

            IntBuffer mBuffer;
            int[] mBitmapData;

            // One int per RGBA pixel: 1920×1080 gives 2,073,600 ints, about 8.3 MB per capture.
            // glReadPixels fills rows from the bottom of the image.
            mBitmapData = new int[w * h];
            mBuffer = IntBuffer.wrap(mBitmapData);
            mBuffer.position(0);

            int[] fbos = new int[1];
            GLES20.glGenFramebuffers(1, fbos, 0);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbos[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mBuffer);

            GLES20.glDeleteFramebuffers(1, fbos, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, fbos, 0);

            // The read has already finished on this GL thread, so the worker only receives the
            // filled array.
            ScreenShotThread t = new ScreenShotThread(path, mBitmapData, w, h);
            if (listener != null) {
                t.setListener(listener);
            }

            t.start();
            t.wakeUp();
            // Cleared after capturing, so each request yields one capture.
            screenShotPending = false;
        }

        // restore
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, backupFBOId[0]);
        GLES20.glViewport(backupViewPort[0],
                backupViewPort[1],
                backupViewPort[2],
                backupViewPort[3]);

        status = 2;
        return true;
    }

    /**
     * After this fboId is 0, so copyTexture returns false until setTextureId runs again. textureId
     * belongs to the caller and is not deleted.
     */
    public void destroy() {
        frameAvailable = false;
        screenShotPending = false;

        if (fboId > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);
            fboId = 0;
        }

        if (brisatoTexture2DUI != null) {
            brisatoTexture2DUI.unBind();
            brisatoTexture2DUI = null;
        }

        if (oesTextureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            oesTextureId = 0;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        status = 3;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only records the time and sets the flag; latching the frame waits for copyTexture on the
        // GL thread.
        lastFrameTime = System.currentTimeMillis();
        frameAvailable = true;
    }

    /**
     * Makes copyTexture return false until the next frame callback, while keeping all GL objects.
     */
    public void stop() {
        lastFrameTimestamp = 0;
        frameAvailable = false;
    }
}
