// Stand-in for the Google Cardboard SDK's com.google.vrtoolkit.cardboard.CardboardView: only its
// nested StereoRenderer interface is used (by BrisatoVRServiceCardboard).
package com.google.vrtoolkit.cardboard;

import javax.microedition.khronos.egl.EGLConfig;

public class CardboardView {

    /**
     * Draws a frame as onNewFrame, then onDrawEye once per eye, then onFinishFrame.
     */
    public interface StereoRenderer {

        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        /** width is one eye's width in VR mode. */
        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }
}
