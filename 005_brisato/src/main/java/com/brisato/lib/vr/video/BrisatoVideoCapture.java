package com.brisato.lib.vr.video;

import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;
import com.brisato.service.BrisatoService;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Records what the VR view draws: a video through MediaRecorder, fed on the GL thread by copying
 * each finished frame onto the recorder's surface, or one screenshot taken by the VR service's
 * ScreenShotThread, which reports back here while isScreenShot() is true.
 */
public final class BrisatoVideoCapture {
    private static BrisatoVideoCapture instance;

    private BrisatoVRService brisatoVRService;
    /**
     * Framebuffer the native engine draws the frame into; -1 or 0 means the window itself.
     */
    private int frameBufferId = -1;
    private EGLConfig eglConfig;
    private int width;
    private int height;

    private boolean screenShot;
    private NVRScreenShotListener screenShotListener;
    private MediaActionSound shutterSound;

    private MediaRecorder recorder;
    private NVRVideoCaptureListener captureListener;
    private int videoWidth;
    private int videoHeight;

    // GL thread only: the recorder's EGL surface and the copy of the frame blitted onto it.
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLSurface recordSurface;
    private int[] copyFrameBuffer;
    private int[] copyTexture;

    private BrisatoVideoCapture() {
    }

    public static synchronized BrisatoVideoCapture getInstance() {
        if (instance == null) {
            instance = new BrisatoVideoCapture();
        }
        return instance;
    }

    public synchronized void setBrisatoVRService(BrisatoVRService brisatoVRService) {
        this.brisatoVRService = brisatoVRService;
    }

    /**
     * @param frameBufferId framebuffer holding the finished frame, -1 when there is none
     * @param textureId     its color texture (the copy reads the framebuffer)
     */
    public synchronized void setBufferId(int frameBufferId, int textureId) {
        this.frameBufferId = frameBufferId;
    }

    /**
     * The config of the view's GL context and the drawn size; the recorder's EGL surface is made
     * with this config.
     */
    public synchronized void onSurfaceChanged(EGLConfig config, int width, int height) {
        this.eglConfig = config;
        this.width = width;
        this.height = height;
    }

    /**
     * GL thread, before a frame is drawn: makes the recorder's EGL surface once a capture has
     * started, and drops it once the capture has stopped.
     */
    public synchronized void onBeginDrawFrame() {
        if (recorder == null) {
            releaseRecordSurface();
        } else if (recordSurface == null && eglConfig != null) {
            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetCurrentDisplay();
            recordSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, recorder.getSurface(), null);
            copyFrameBuffer = new int[1];
            copyTexture = new int[1];
            GLES20.glGenFramebuffers(1, copyFrameBuffer, 0);
            GLES20.glGenTextures(1, copyTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, copyTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, copyFrameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, copyTexture[0], 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * GL thread, after a frame is drawn: while capturing, copies the frame, switches to the
     * recorder's surface, scales the copy onto it and hands it to the recorder, then switches
     * back to the view's surface.
     */
    public synchronized void onFinishDrawFrame(long frameId) {
        if (recorder == null || recordSurface == null) {
            return;
        }
        EGLContext context = egl.eglGetCurrentContext();
        EGLSurface drawSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        EGLSurface readSurface = egl.eglGetCurrentSurface(EGL10.EGL_READ);

        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, frameBufferId > 0 ? frameBufferId : 0);
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, copyFrameBuffer[0]);
        GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);

        egl.eglMakeCurrent(eglDisplay, recordSurface, recordSurface, context);
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, copyFrameBuffer[0]);
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
        GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, videoWidth, videoHeight,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
        egl.eglSwapBuffers(eglDisplay, recordSurface);
        egl.eglMakeCurrent(eglDisplay, drawSurface, readSurface, context);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Starts recording to path, with the microphone when recordAudio is true. Only one capture
     * runs at a time; a second start, or a recorder that cannot start, gets onFailed.
     */
    public synchronized void startCapture(NVRVideoCaptureListener listener, BrisatoService service,
                                          String path, int width, int height, boolean recordAudio) {
        if (recorder != null) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        MediaRecorder mediaRecorder = Build.VERSION.SDK_INT >= 31
                ? new MediaRecorder(service.getContext()) : new MediaRecorder();
        try {
            if (recordAudio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(path);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (recordAudio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            NVRLog.e("video capture start failed: " + e);
            mediaRecorder.release();
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        recorder = mediaRecorder;
        captureListener = listener;
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * Asks the VR service for one screenshot to path; its ScreenShotThread answers the listener
     * and then calls stopCapture. A shutter sound plays unless mute.
     */
    public synchronized void startScreenShot(BrisatoService service, String path,
                                             NVRScreenShotListener listener, boolean mute) {
        BrisatoVRService vrService = brisatoVRService != null
                ? brisatoVRService : BrisatoVR.getUsingBrisatoVRServiceGL();
        if (vrService == null) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        screenShot = true;
        screenShotListener = listener;
        if (!mute) {
            if (shutterSound == null) {
                shutterSound = new MediaActionSound();
            }
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
        vrService.startScreenShot(path, 0, 0, 0, 0, null);
    }

    public synchronized boolean isScreenShot() {
        return screenShot;
    }

    public synchronized NVRScreenShotListener getScreenShotListener() {
        return screenShotListener;
    }

    /**
     * Ends a pending screenshot and a running recording; the capture listener gets onSuccess when
     * the file was finished, onFailed when the recorder could not stop (e.g. no frame recorded).
     */
    public synchronized void stopCapture() {
        screenShot = false;
        screenShotListener = null;
        if (recorder == null) {
            return;
        }
        boolean finished = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            finished = false;
        }
        recorder.release();
        recorder = null;
        NVRVideoCaptureListener listener = captureListener;
        captureListener = null;
        if (listener != null) {
            if (finished) {
                listener.onSuccess();
            } else {
                listener.onFailed();
            }
        }
    }

    /**
     * Called when the view's surface goes: stops any capture, frees the recorder's surface and
     * forgets the service; the next getInstance makes a new capture.
     */
    public synchronized void destroy() {
        stopCapture();
        releaseRecordSurface();
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
        brisatoVRService = null;
        synchronized (BrisatoVideoCapture.class) {
            instance = null;
        }
    }

    private void releaseRecordSurface() {
        if (recordSurface == null) {
            return;
        }
        egl.eglDestroySurface(eglDisplay, recordSurface);
        recordSurface = null;
        GLES20.glDeleteFramebuffers(1, copyFrameBuffer, 0);
        GLES20.glDeleteTextures(1, copyTexture, 0);
    }
}
