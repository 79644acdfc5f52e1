/*
 * Renders both eyes from a single Java thread using GLES20 and then runs a distortion pass over
 * the drawn textures. createRender sets isRun, notifies the host and starts RenderThread. onPause
 * and quit both go through destoryRender, which clears isRun and joins the thread, and onResume
 * starts a new thread. Each loop pass makes a new FrameSlot and takes a draw texture from each
 * eye's framebuffer. It sets depth and clear state, binds and sizes each framebuffer, marks the
 * textures drawn and the slot ready, then takes display textures for the distortion renderer. The
 * texture inUse and drawn flags are only changed while holding the owning EyeFramebuffer's
 * monitor.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.view.Surface;

import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerBase;

public class EngineSimple extends BaseRenderer {
    /**
     * Null when no thread has run; createRender replaces it only if the old thread has died.
     */
    private RenderThread renderThread;

    public EngineSimple(RendererHost rendererHost) {
        super(rendererHost);
    }

    /**
     * @param surface surface to render
     */
    @Override
    public void start(Surface surface) {
        super.start(surface);
        RendererHost host = this.host;
        // createRender returns without starting anything when renderSurface is null.
        createRender();
    }

    /**
     * exit render, pause and exit
     */
    @Override
    public void quit() {
        destoryRender();
        super.quit();
        RendererHost host = this.host;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the render thread that onPause joined through destoryRender.
        createRender();
    }

    /**
     * pause the render, when quit activity, call by activity pause
     */
    @Override
    public void onPause() {
        super.onPause();
        destoryRender();
    }




    /*****************************************************
     *<BR>
     *<BR>                          render framework
     *<BR>
     *<BR>
     *****************************************************/


    /**
     *pause drawthread  releas view when exiting or pause
     */
    public void destoryRender(){
        // Returns early when already stopped, so onPause followed by quit joins only once.
        if (!this.isRun) {
            return;
        }
        this.isRun = false;
        onVSync(0);
        onHalfVSync(0);
        onVideoFrameReady();
        // A thread that is missing or already finished needs no join; the reference is just
        // cleared.
        if (this.renderThread == null || !this.renderThread.isAlive()) {
            renderThread = null;
            return;
        }
        try {
            this.renderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.renderThread = null;
    }

    public void createRender() {
        if (renderSurface == null) {
            return;
        }
        this.isRun = true;
        // The host is notified on every createRender that has a surface, even when a live thread
        // is kept.
        host.onRenderCreate();
        if (this.renderThread == null ||  !renderThread.isAlive()) {
            this.renderThread = new RenderThread();
            renderThread.start();
        }
    }
    @Override
    public int[] getColorBufList() {
        return null;
    }

    @Override
    public void setDTRMode(int num) {

    }



    /**
     * Written only by the render thread: each pass moves currentFrame into previousFrame and then
     * creates a new slot.
     */
    FrameSlot previousFrame;
    FrameSlot currentFrame;

    final class RenderThread extends Thread {
        private EngineSimple owner;
        public RenderThread() {
            super("thread-render-simple");
            this.owner = EngineSimple.this;
        }

        @Override
        public final void run() {
            RendererHost rendererHost = owner.host;
            // The eyes and the DistortionRenderer are created on the render thread before the
            // first frame.
            owner.initEye();
            owner.distortion = new DistortionRenderer(owner);
            rendererHost = owner.host;
            // The host hands the engine no tracker, so, as in EngineNative, it is only used when
            // present, and frames are drawn at the identity head pose.
            TrackerBase fakeTracker = null;
            if (fakeTracker != null) {
                fakeTracker.reset();
            }
            rendererHost = owner.host;
            rendererHost = owner.host;
            // Reused each pass, with slot 0 and slot 1 holding the draw texture of each eye.
            RenderTexture[] currentTextures = new RenderTexture[2];
            int i;
            NVRLog.i("draw thread started: " + owner.isRun);
            while (owner.isRun) {
                HeadInfo rawHeadInfo;
                owner.previousFrame = owner.currentFrame;
                owner.currentFrame = FrameSlot.create();
                owner.onFrameState(0);
                rendererHost = owner.host;
                rawHeadInfo = fakeTracker != null ? fakeTracker.getHeadInfo(48000000L) : new HeadInfo();

                // The slot's timestamps field receives the head-view array.
                owner.currentFrame.timestamps = rawHeadInfo.getHeadView();
                long renderTimestamp = System.nanoTime();

                for (i = 0; i < 2; ++i) {
                    currentTextures[i] = owner.framebuffers[i].acquireDrawTexture(owner.currentFrame.frameId, rawHeadInfo);
                }
                // If either eye has no free draw texture, nothing is drawn this pass and
                // onFrameState(1) is not sent.
                if (currentTextures[0] == null || currentTextures[1] == null) {
                    NVRLog.d("======================= null draw wframe");
                } else {
                    int i2;
                    NVRUtils.checkGLError("pre frame");
                    rendererHost = owner.host;

                    // For each eye: set depth and clear state, reset that eye's entry in the slot,
                    // bind its framebuffer and size the viewport to that framebuffer's width and
                    // height.
                    for (i2 = 0; i2 < 2; ++i2) {
                        GLES20.glEnable(2929);
                        GLES20.glDepthFunc(515);
                        GLES20.glDepthMask(true);
                        GLES20.glDepthRangef(0.0f, 1.0f);
                        GLES20.glClearDepthf(1.0f);
                        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                        owner.currentFrame.reset(i2);
                        GLES20.glBindFramebuffer(36160, owner.framebuffers[i2].framebufferId);
                        GLES20.glViewport(0, 0, owner.framebuffers[i2].mWidth, owner.framebuffers[i2].mHeight);

                        owner.eyes[i2].updateRotation(rawHeadInfo.getHeadView());
                        rendererHost = owner.host;
                        NVRUtils.checkGLError("draw " + i2);
                    }
                    owner.onFinishFrame(owner.viewport);
                    // After the frame is finished, each draw texture is marked not in use and
                    // drawn under its framebuffer's lock, and then the slot marks that eye ready.
                    for (i2 = 0; i2 < 2; ++i2) {
                        EyeFramebuffer currentBuffer = owner.framebuffers[i2];

                        RenderTexture drawTexture = currentTextures[i2];
                        if (drawTexture != null) {
                            synchronized (currentBuffer) {
                                drawTexture.inUse = false;
                                drawTexture.drawn = true;
                            }
                        }
                        owner.currentFrame.markReady(i2);
                    }
                    rendererHost = owner.host;
                    new HeadInfo(fakeTracker.getHeadInfo());

                    EyeFramebuffer currentBuffer;
                    RenderTexture drawTexture;
                    RenderTexture[] texturePairs = new RenderTexture[2];
                    // prepareDraw runs once per frame. An eye with no display texture for this
                    // frame id is skipped, and each drawn texture is marked not in use again under
                    // its framebuffer's lock.
                    owner.distortion.prepareDraw();
                    for (i = 0; i < 2; ++i) {
                        texturePairs[i] = owner.framebuffers[i].acquireDisplayTexture(owner.currentFrame.frameId);
                        if (texturePairs[i] == null) continue;
                        owner.distortion.setupEyeViewport(owner.eyes[i]);

                        owner.distortion.drawEye(texturePairs[i]);
                        currentBuffer = owner.framebuffers[i];
                        drawTexture = texturePairs[i];
                        if (drawTexture != null) {
                            synchronized (currentBuffer) {
                                drawTexture.inUse = false;
                            }
                        }
                    }
                    owner.onFrameState(1);
                    rendererHost = owner.host;
                }
                if (!owner.isRun) {
                    NVRLog.d("is run false, stop thread");
                    break;
                }

            }
            // The framebuffers are deleted on the render thread after the loop ends.
            owner.deleteFramebuffers();
            rendererHost = owner.host;
            NVRLog.i("draw thread endded");
        }
    }

}
