package com.brisato.lib.vr;

import android.opengl.Matrix;

import com.brisato.vrconfig.NVRConfig;

/**
 * One eye of the stereo view, type 0 (left) or 1 (right), with its projection and view matrices.
 * The projection follows the headset config mConfig: its left-eye field of view (mirrored for the
 * right eye), near at the screen-to-lens distance and far at 1000. setFov or updateViewParam
 * replace the field of view and setPerspectiveZ the near and far planes. An eye driven by the
 * native renderer uses the projection the renderer hands in once it has one.
 * The view is the head rotation (updateRotation) seen from the eye: moved by half the lens
 * distance, or by the native eye view, then by the eye's own position and rotation. updateView
 * gives a whole eye view instead (Cardboard).
 * Both getters return arrays the eye reuses on the next call.
 */
public class NVREye {
    /** NVRConfig's defaults, used while no config is set. */
    private static final float DEFAULT_FOV = 45f;
    private static final float DEFAULT_NEAR = 0.042f;
    private static final float DEFAULT_FAR = 1000f;
    private static final float DEFAULT_IPD = 0.061f;

    public NVRConfig mConfig;
    /** Number of the frame the eye is drawn in, set by BrisatoVRView. */
    public long frameId;

    private int type;
    /** True when the native renderer hands in this eye's projection and view. */
    private boolean nativeEye;
    /** Field of view set by setFov or updateViewParam; null while the config's applies. */
    private FovParams fov;
    /** 0 while the config decides. */
    private float near;
    private float far;

    private float[] nativeProjection;
    private float[] nativeView;
    private float[] head = new float[16];
    /** True when head holds a whole eye view (updateView), eye offset included. */
    private boolean wholeView = false;
    private float[] lockedHead = new float[16];
    private boolean locked = false;

    private float[] extraPosition = new float[3];
    private float[] eyeRotation = new float[16];
    private boolean extraRotationEnabled = false;
    /** Degrees about x, y and z. */
    private float[] extraRotation = new float[3];

    private float[] perspective = new float[16];
    private float[] view = new float[16];
    private float[] local = new float[16];
    private float[] temp = new float[16];

    public NVREye(int type) {
        this(type, false);
    }

    public NVREye(int type, boolean nativeEye) {
        this.type = type;
        this.nativeEye = nativeEye;
        Matrix.setIdentityM(head, 0);
        Matrix.setIdentityM(eyeRotation, 0);
    }

    /**
     * The eye keeps params itself, so later changes to a shared instance reach it.
     */
    public NVREye(int type, FovParams params) {
        this(type, false);
        this.fov = params;
    }

    public int getType() {
        return type;
    }

    /**
     * A new config also brings back the config's field of view.
     */
    public void setConfig(NVRConfig config) {
        mConfig = config;
        fov = null;
    }

    public void setPerspectiveZ(float near, float far) {
        this.near = near;
        this.far = far;
    }

    /**
     * @return {near, far} in use
     */
    public float[] getPerspectiveZ() {
        float n = near > 0 ? near : (mConfig != null ? mConfig.getScreen_to_lens_distance() : DEFAULT_NEAR);
        return new float[]{n, far > 0 ? far : DEFAULT_FAR};
    }

    /**
     * Angles in degrees, as for the left eye.
     */
    public void setFov(float left, float right, float bottom, float top) {
        FovParams params = new FovParams();
        params.setLeft(left);
        params.setRight(right);
        params.setBottom(bottom);
        params.setTop(top);
        fov = params;
    }

    public void updateViewParam(FovParams params) {
        fov = params;
    }

    public float[] getPerspectiveMatrix() {
        if (nativeEye && nativeProjection != null) {
            return nativeProjection;
        }
        float[] angles;
        if (fov != null) {
            angles = new float[]{fov.getLeft(), fov.getRight(), fov.getBottom(), fov.getTop()};
        } else if (mConfig != null) {
            angles = new float[]{mConfig.getLeft_eye_fov_left(), mConfig.getLeft_eye_fov_right(),
                    mConfig.getLeft_eye_fov_bottom(), mConfig.getLeft_eye_fov_top()};
        } else {
            angles = new float[]{DEFAULT_FOV, DEFAULT_FOV, DEFAULT_FOV, DEFAULT_FOV};
        }
        if (type == 1) {
            // the right eye sees the left eye's field mirrored
            float left = angles[0];
            angles[0] = angles[1];
            angles[1] = left;
        }
        float[] z = getPerspectiveZ();
        Matrix.frustumM(perspective, 0, -z[0] * tan(angles[0]), z[0] * tan(angles[1]),
                -z[0] * tan(angles[2]), z[0] * tan(angles[3]), z[0], z[1]);
        return perspective;
    }

    private static float tan(float degrees) {
        return (float) Math.tan(Math.toRadians(degrees));
    }

    public void updateNativeProjection(float[] matrix) {
        nativeProjection = matrix.clone();
    }

    /**
     * The native frustum {left, right, bottom, top, near, far}, edges at the near plane.
     */
    public void setFrustum(float[] frustum) {
        float[] projection = new float[16];
        Matrix.frustumM(projection, 0, frustum[0], frustum[1], frustum[2], frustum[3], frustum[4], frustum[5]);
        nativeProjection = projection;
    }

    public void updateNativeView(float[] matrix) {
        nativeView = matrix.clone();
    }

    /** The head rotation of the frame. */
    public void updateRotation(float[] headView) {
        System.arraycopy(headView, 0, head, 0, 16);
        wholeView = false;
    }

    /** A whole eye view, eye offset included. */
    public void updateView(float[] eyeView) {
        System.arraycopy(eyeView, 0, head, 0, 16);
        wholeView = true;
    }

    public float[] getView() {
        if (wholeView) {
            Matrix.setIdentityM(local, 0);
        } else if (nativeEye && nativeView != null) {
            System.arraycopy(nativeView, 0, local, 0, 16);
        } else {
            float ipd = mConfig != null ? mConfig.lens_ipd : DEFAULT_IPD;
            Matrix.setIdentityM(local, 0);
            Matrix.translateM(local, 0, type == 0 ? ipd / 2 : -ipd / 2, 0, 0);
        }
        Matrix.translateM(local, 0, -extraPosition[0], -extraPosition[1], -extraPosition[2]);
        Matrix.multiplyMM(temp, 0, eyeRotation, 0, local, 0);
        if (extraRotationEnabled) {
            Matrix.setIdentityM(local, 0);
            Matrix.rotateM(local, 0, extraRotation[1], 0, 1, 0);
            Matrix.rotateM(local, 0, extraRotation[0], 1, 0, 0);
            Matrix.rotateM(local, 0, extraRotation[2], 0, 0, 1);
            Matrix.multiplyMM(view, 0, local, 0, temp, 0);
            System.arraycopy(view, 0, temp, 0, 16);
        }
        Matrix.multiplyMM(view, 0, temp, 0, locked ? lockedHead : head, 0);
        return view;
    }

    /**
     * Holds the head still until unlock: mode 0 keeps the current pose, 1 faces front.
     */
    public void lock(int mode) {
        if (mode == 1) {
            Matrix.setIdentityM(lockedHead, 0);
        } else {
            System.arraycopy(head, 0, lockedHead, 0, 16);
        }
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    /** The eye's position in the head, in metres. */
    public void setEyeExtraPosition(float x, float y, float z) {
        extraPosition[0] = x;
        extraPosition[1] = y;
        extraPosition[2] = z;
    }

    /** The eye's rotation in the head, as a view rotation (4x4). */
    public void setEyeRotationMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, eyeRotation, 0, 16);
    }

    /** Turns the extra rotation set by setEyeExtraRotationX/Y/Z on or off. */
    public void enableEyeExtraRotation(boolean enable) {
        extraRotationEnabled = enable;
    }

    public void setEyeExtraRotationX(float degrees) {
        extraRotation[0] = degrees;
    }

    public void setEyeExtraRotationY(float degrees) {
        extraRotation[1] = degrees;
    }

    public void setEyeExtraRotationZ(float degrees) {
        extraRotation[2] = degrees;
    }
}
