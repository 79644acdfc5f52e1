/*
 * Holds one head pose as a 4x4 column-major matrix (headView) and a 3-element position, plus
 * per-eye position and rotation buffers that updateHeadView and setPosition keep in step with the
 * head values. Readers get the matrix by reference, through a reused copy buffer, or by copying
 * into their own array. From it they can derive forward, up and right vectors, a quaternion, Euler
 * angles or the translation. A static test switch lets getHeadViewByTag return fixed matrices
 * instead of the live pose, and copyFrom lets one instance mirror another.
 */
package com.brisato.lib.vr.tracker;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Arrays;

public class HeadInfo {
    /**
     * Tags for getHeadViewByTag; they only select different results in TEST_MODE_TW, where
     * TAG_DRAW gets testHeadViewA and any other tag gets testHeadViewB.
     */
    public static final int TAG_DRAW = 0;
    public static final int TAG_DTR = 1;

    /**
     * While false, getOriginalHeadView copies nothing and returns false.
     */
    public boolean isEnableOriginRotMatrix = false;

    /**
     * Fixed matrices that getHeadViewByTag returns by reference when TEST is on; they are static,
     * so a caller writing into the returned array changes them for every instance.
     */
    private static float[] testHeadViewA = new float[]{
             0.60039914F,  0.7207122F,  0.3465472F, 0.0F,
            -0.79519606F,  0.5839783F,  0.16319516F, 0.0F,
            -0.08475928F, -0.37355518F, 0.92372745F, 0.0F,
             0.0F, 0.0F, 0.0F, 1.0F
    };
    private static float[] testHeadViewB = new float[]{
             0.7307779F,  -0.5251509F,   0.4360966F, 0.0F,
             0.47723007F,  0.84983635F,  0.22367318F, 0.0F,
            -0.4880729F,   0.044662997F, 0.8716594F, 0.0F,
             0.0F, 0.0F, 0.0F, 1.0F
    };

    /**
     * Static, so the switch affects every instance at once; setEnableTest writes this same field.
     */
    public static boolean TEST = false;
    /**
     * Defaults to TEST_MODE_TW; updateHeadView reads it for logging and getHeadViewByTag reads it
     * to pick a matrix.
     */
    private static int testMode = 2;
    /**
     * In this mode updateHeadView logs each new matrix at verbose level, and getHeadViewByTag
     * returns null while TEST is on because no branch matches -1.
     */
    public static final int TEST_MODE_COLLECT = -1;
    public static final int TEST_MODE_B = 0;
    public static final int TEST_MODE_A = 1;
    public static final int TEST_MODE_TW = 2;

    public static void setEnableTest(boolean enable) {
        TEST = enable;
    }
    public static void setEnableTestMode(int mode) {
        testMode = mode;
    }

    private float[] position;
    private float[] headView;
    /**
     * Scratch buffer reused by getHeadView, so each call overwrites the array returned by the
     * previous call.
     */
    private float[] headViewCopy = new float[4 * 4];

    /**
     * No method of this class writes it; it is exposed by reference through
     * getOriginalHeadViewInternal and copied out by getOriginalHeadView.
     */
    private float[] originalHeadView = new float[4 * 4]; //for original euler angle

    //IAR 左、右眼位置参数
    private float[] eyePositionLeft = new float[3];
    /**
     * updateHeadView overwrites both eye rotations with the head matrix, and setEyeRotation can
     * swap in a caller's array by reference.
     */
    private float[] eyeRotationLeft = new float[4 * 4];
    private float[] eyePositionRight = new float[3];
    private float[] eyeRotationRight = new float[4 * 4];

    /**
     * These flags are only copied between instances by syncIarEyePose; nothing else in this class
     * reads them.
     */
    public boolean isIarMapping;
    public boolean isIarEnabled;

    /**
     * Starts at an identity rotation and a zero position. Passing headView to updateHeadView
     * copies it onto itself and seeds both eye rotations with identity.
     */
    public HeadInfo() {
        this.position = new float[3];
        this.headView = new float[4 * 4];
        Matrix.setIdentityM(headView, 0);
        updateHeadView(headView);
    }

    /**
     * Copies the head and eye data into arrays of its own, so the copy shares no arrays with the
     * source. The boolean flags keep their default false.
     */
    public HeadInfo(HeadInfo headInfo) {
        this.position = new float[3];
        this.headView = new float[4 * 4];
        System.arraycopy(headInfo.headView, 0, this.headView, 0, headInfo.headView.length);
        System.arraycopy(headInfo.position, 0, this.position, 0, headInfo.position.length);
        //IAR
        System.arraycopy(headInfo.eyePositionLeft, 0, this.eyePositionLeft, 0, headInfo.eyePositionLeft.length);
        System.arraycopy(headInfo.eyeRotationLeft, 0, this.eyeRotationLeft, 0, headInfo.eyeRotationLeft.length);
        System.arraycopy(headInfo.eyePositionRight, 0, this.eyePositionRight, 0, headInfo.eyePositionRight.length);
        System.arraycopy(headInfo.eyeRotationRight, 0, this.eyeRotationRight, 0, headInfo.eyeRotationRight.length);
    }

    /**
     * Copies values into the existing eye arrays, so arrays installed through setEyeRotation or
     * setEyePosition(int, float[]) receive the source's data. Each source array must be no longer
     * than its target, or arraycopy throws.
     */
    public void syncIarEyePose(HeadInfo headInfo) {
        isIarMapping = headInfo.isIarMapping;
        isIarEnabled = headInfo.isIarEnabled;
        System.arraycopy(headInfo.eyePositionLeft, 0, this.eyePositionLeft, 0, headInfo.eyePositionLeft.length);
        System.arraycopy(headInfo.eyeRotationLeft, 0, this.eyeRotationLeft, 0, headInfo.eyeRotationLeft.length);
        System.arraycopy(headInfo.eyePositionRight, 0, this.eyePositionRight, 0, headInfo.eyePositionRight.length);
        System.arraycopy(headInfo.eyeRotationRight, 0, this.eyeRotationRight, 0, headInfo.eyeRotationRight.length);
    }

    /**
     * Returns the live matrix, so writes by the caller change this pose directly.
     */
    public float[] getHeadViewInternal() {
        return headView;
    }

    /**
     * Copies the whole input into headView, so an input longer than 16 elements throws. The first
     * 16 values then go into both eye rotations. A null input leaves every matrix unchanged but
     * still logs in collect mode.
     */
    public void updateHeadView(float[] stableHeadView) {
        if (stableHeadView != null) {
            System.arraycopy(stableHeadView, 0, headView, 0, stableHeadView.length);
        }
        if (TEST && testMode == TEST_MODE_COLLECT) Log.v("test", "rotation: " + Arrays.toString(headView));

        if (stableHeadView != null) {
            System.arraycopy(stableHeadView, 0, getEyeRotation(0), 0, 16);
            System.arraycopy(stableHeadView, 0, getEyeRotation(1), 0, 16);
        }
    }

    /**
     * Returns the shared headViewCopy buffer, so a result kept from an earlier call is overwritten
     * by the next one.
     */
    public float[] getHeadView() {
        if (headView == null) {
            return null;
        }
        System.arraycopy(headView, 0, headViewCopy, 0, headView.length);
        return headViewCopy;
    }

    /**
     * Returns false and leaves the target untouched if either array is null or shorter than 16.
     */
    public boolean getHeadView(float[] _HeadView) {
        if (_HeadView == null || _HeadView.length < 16
                || headView == null || headView.length < 16) {
            return false;
        }

        System.arraycopy(headView, 0, _HeadView, 0, headView.length);
        return true;
    }

    /**
     * With TEST off the tag is ignored and the result is the reused buffer from getHeadView. With
     * TEST on, modes B and A return their fixed matrix for any tag, and TW splits by tag.
     */
    public float[] getHeadViewByTag(int tag) {
        if( TEST ) {
            if (testMode == TEST_MODE_B) {
                return testHeadViewB;
            } else if( testMode == TEST_MODE_A ){
                return testHeadViewA;
            } else if( testMode == TEST_MODE_TW ) {
                if( tag == TAG_DRAW ) {
                    return testHeadViewA;
                } else {
                    return testHeadViewB;
                }
            } else {
                return null;
            }
        } else {
            return getHeadView();
        }
    }

    /**
     * Returns a forward vector (rotation) calculated from the current head
     * transform.
     */
    public void getForwardVector(float[] out, int offset) {
        // Bounds are checked against out.length only, so a negative offset fails later with an
        // index exception.
        if (offset + 3 > out.length) {
            throw new IllegalArgumentException("Not enough space to write the "
                    + "result");
        }
        for (int i = 0; i < 3; i++) {
            // Negates the third column; for an identity pose the output is (0, 0, -1).
            out[i + offset] = -headView[8 + i];
        }
    }

    /**
     * Returns an up vector (rotation) calculated from the current head
     * transform.
     */
    public void getUpVector(float[] out, int offset) {
        if (offset + 3 > out.length) {
            throw new IllegalArgumentException("Not enough space to write the "
                    + "result");
        }
        for (int i = 0; i < 3; i++) {
            // Second column; for an identity pose the output is (0, 1, 0).
            out[i + offset] = headView[4 + i];
        }
    }

    public void getRightVector(float[] out, int offset) {
        if (offset + 3 > out.length) {
            throw new IllegalArgumentException("Not enough space to write the "
                    + "result");
        }
        for (int i = 0; i < 3; i++) {
            // First column; for an identity pose the output is (1, 0, 0).
            out[i + offset] = headView[0 + i];
        }
    }

    /**
     * Returns a quaternion calculated from the current head transform.
     *
     * @param q The out array to hold the quaternion in (x, y, z, w) format.
     * @throws IllegalArgumentException Thrown if the array size is &lt; 4.
     */
    public void getQuaternion(float[] q) {
        if (4 > q.length) {
            throw new IllegalArgumentException("Not enough space to write the "
                    + "result");
        }

        // The trace picks the branch. When it is non-negative, w comes straight from it. Otherwise
        // the largest diagonal element leads, which keeps the square root argument well above
        // zero. For identity, trace is 3, so s = 2, w = 1, s becomes 0.25, and x = y = z = 0.
        float trace = headView[0] + headView[5] + headView[10];
        float s;
        float w;
        float x;
        float y;
        float z;
        if (trace >= 0.0f) {
            s = (float) Math.sqrt(trace + 1);
            w = 0.5f * s;
            s = 0.5f / s;
            x = (headView[6] - headView[9]) * s;
            y = (headView[8] - headView[2]) * s;
            z = (headView[1] - headView[4]) * s;
        } else if (headView[0] > headView[5] && headView[0] > headView[10]) {
            s = (float) Math.sqrt(1.0f + headView[0] - headView[5] - headView[10]);
            x = s * 0.5f;
            s = 0.5f / s;
            y = (headView[1] + headView[4]) * s;
            z = (headView[8] + headView[2]) * s;
            w = (headView[6] - headView[9]) * s;
        } else if (headView[0] > headView[5] && headView[0] > headView[10]) {
            s = (float) Math.sqrt(1.0f + headView[0] - headView[5] - headView[10]);
            x = s * 0.5f;
            s = 0.5f / s;
            y = (headView[1] + headView[4]) * s;
            z = (headView[8] + headView[2]) * s;
            w = (headView[6] - headView[9]) * s;
        } else if (headView[5] > headView[10]) {
            s = (float) Math.sqrt(1.0f + headView[5] - headView[0] - headView[10]);
            y = s * 0.5f;
            s = 0.5f / s;
            x = (headView[1] + headView[4]) * s;
            z = (headView[6] + headView[9]) * s;
            w = (headView[8] - headView[2]) * s;
        } else {
            s = (float) Math.sqrt(1.0f + headView[10] - headView[0] - headView[5]);
            z = s * 0.5f;
            s = 0.5f / s;
            x = (headView[2] + headView[8]) * s;
            y = (headView[6] + headView[9]) * s;
            w = (headView[1] - headView[4]) * s;
        }
        q[0] = x;
        q[1] = y;
        q[2] = z;
        q[3] = w;
    }

    /**
     * 获取欧拉角
     * @param out 结果欧拉角数据
     * @param offset 输出偏差量
     */
    public void getEulerAngles(float[] out, int offset) {
        if (offset + 3 > out.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }

        float yaw;
        float pitch;
        float roll;
        // Pitch is the arcsine of element 6. When its cosine, sqrt(1 - e6^2), is at least 0.01,
        // yaw and roll come from atan2 of other elements. Near plus or minus 90 degrees of pitch,
        // yaw is fixed at 0 and roll is read from the first column instead.
        pitch = (float) Math.asin(headView[4 * 1 + 2]);
        if (Math.sqrt(1 - headView[4 * 1 + 2] * headView[4 * 1 + 2]) >= 1e-2f) {
            yaw = (float) Math.atan2(-headView[4 * 0 + 2], headView[4 * 2 + 2]);
            roll = (float) Math.atan2(-headView[4 * 1 + 0], headView[4 * 1 + 1]);
        } else {
            yaw = 0;
            roll = (float) Math.atan2(headView[4 * 0 + 1], headView[4 * 0 + 0]);
        }
        // All three angles are written negated.
        out[offset + 0] = -pitch;
        out[offset + 1] = -yaw;
        out[offset + 2] = -roll;
    }

    public void getTranslation(float[] out, int offset) {
        if (offset + 3 > out.length) {
            throw new IllegalArgumentException("Not enough space to write the "
                    + "result");
        }
        for (int i = 0; i < 3; i++) {
            // In column-major layout the translation sits in elements 12 to 14; for an identity
            // pose it is zero.
            out[i + offset] = headView[12 + i];
        }
    }

    /**
     * Requires at least 19 elements but fills only the first 16. A null or shorter array is
     * skipped without an error.
     */
    public void updateTrackerInfo(float[] trackerInfo) {
        if(trackerInfo == null || trackerInfo.length < 19) {
            return;
        }

        System.arraycopy(headView, 0, trackerInfo, 0, 16);
    }

    /**
     * Same copy as updateTrackerInfo, but any array of 16 or more elements is accepted.
     */
    public void updateTrackerInfoM(float[] trackerInfo) {
        if(trackerInfo == null || trackerInfo.length < 16) {
            return;
        }

        System.arraycopy(headView, 0, trackerInfo, 0, 16);
    }

    /**
     * Returns the live array, which setPosition writes in place.
     */
    public float[] getPosition() {
        return position;
    }

    public boolean getPosition(float[] _Position) {
        if (_Position == null || _Position.length < 3
                || position == null || position.length < 3) {
            return false;
        }

        System.arraycopy(position, 0, _Position, 0, position.length);
        return true;
    }

    /**
     * Writes in place, then mirrors the values into both eye positions, replacing any per-eye
     * values set earlier.
     */
    public void setPosition(float x, float y, float z) {
        if(position == null) {
            position = new float[] { x, y, z};
        } else {
            position[0] = x;
            position[1] = y;
            position[2] = z;
        }

        setEyePosition(0, x, y, z);
        setEyePosition(1, x, y, z);
    }

    /**
     * Same extraction and negation as getEulerAngles(float[], int), but reads a caller's matrix
     * and writes indices 0 to 2 without a bounds check.
     */
    public void getEulerAnglesFromMatrix(float[] eulerAngle, float[] linear) {
        float headPitchAngle;
        float headRollAngle;
        float headYawAngle;

        headPitchAngle = (float) Math.asin(linear[4 * 1 + 2]);
        if (Math.sqrt(1 - linear[4 * 1 + 2] * linear[4 * 1 + 2]) >= 1e-2f) {
            headYawAngle = (float) Math.atan2(-linear[4 * 0 + 2], linear[4 * 2 + 2]);
            headRollAngle = (float) Math.atan2(-linear[4 * 1 + 0], linear[4 * 1 + 1]);
        } else {
            headYawAngle = 0;
            headRollAngle = (float) Math.atan2(linear[4 * 0 + 1], linear[4 * 0 + 0]);
        }

        eulerAngle[0] = -headPitchAngle;
        eulerAngle[1] = -headYawAngle;
        eulerAngle[2] = -headRollAngle;
    }

    /**
     * Reads the quaternion as (x, y, z, w) and writes three angles in radians. angle2 comes from
     * asin, so it stays within -pi/2 to pi/2. A quaternion far from unit length can push that
     * argument outside [-1, 1], and Math.asin then yields NaN.
     */
    public void getEulerAngles(float[] eulerAngle, float[] qua) {
        float angle0;
        float angle1;
        float angle2;

        float x = qua[0];
        float y = qua[1];
        float z = qua[2];
        float w = qua[3];

        // Set from quaternion
        float xx = x * x;
        float xy = x * y;
        float xz = x * z;
        float xw = x * w;

        float yy = y * y;
        float yz = y * z;
        float yw = y * w;

        float zz = z * z;
        float zw = z * w;

        // Calculate euler angles
        angle0 = (float) Math.atan2(2 * xw - 2 * yz, 1 - 2 * xx - 2 * zz);
        angle1 = (float) Math.atan2(2 * yw - 2 * xz, 1 - 2 * yy - 2 * zz);
        angle2 = (float) Math.asin(2 * xy + 2 * zw);

        // Array order
        eulerAngle[0] = angle0;
        eulerAngle[1] = angle1;
        eulerAngle[2] = angle2;
    }

    /**
     * Takes index 0 as bank, 1 as heading and 2 as attitude, and writes (x, y, z, w). With all
     * angles zero every sine is 0 and every cosine is 1, giving (0, 0, 0, 1).
     */
    public void getQuaternionFromEuler(float[] qua, float[] eulerAngle) {
        // Assuming the angles are in radians.
        float heading = eulerAngle[1];
        float attitude = eulerAngle[2];
        float bank = eulerAngle[0];
        double c1 = Math.cos(heading/2);
        double s1 = Math.sin(heading/2);
        double c2 = Math.cos(attitude/2);
        double s2 = Math.sin(attitude/2);
        double c3 = Math.cos(bank/2);
        double s3 = Math.sin(bank/2);
        double c1c2 = c1*c2;
        double s1s2 = s1*s2;

        float w =(float)(c1c2*c3 - s1s2*s3);
        float x =(float)(c1c2*s3 + s1s2*c3);
        float y =(float)(s1*c2*c3 + c1*s2*s3);
        float z =(float)(c1*s2*c3 - s1*c2*s3);

        qua[0] = x;
        qua[1] = y;
        qua[2] = z;
        qua[3] = w;
    }

    public float[] getOriginalHeadViewInternal() {
        return originalHeadView;
    }

    /**
     * Besides the size checks, returns false unless isEnableOriginRotMatrix is true.
     */
    public boolean getOriginalHeadView(float[] _HeadView) {
        if (_HeadView == null || _HeadView.length < 16
                || originalHeadView == null || originalHeadView.length < 16 || !isEnableOriginRotMatrix) {
            return false;
        }

        System.arraycopy(originalHeadView, 0, _HeadView, 0, originalHeadView.length);
        return true;
    }

    /**
     * Any eyeType other than 0 selects the right eye, whereas the setters ignore values other than
     * 0 and 1.
     */
    public float[] getEyePosition(int eyeType) {
        return (eyeType == 0) ? eyePositionLeft : eyePositionRight;
    }

    public void setEyePosition(int eyeType, float x, float y, float z) {
        if( eyeType == 0 ) {
            eyePositionLeft[0] = x;
            eyePositionLeft[1] = y;
            eyePositionLeft[2] = z;
        } else if( eyeType == 1 ) {
            eyePositionRight[0] = x;
            eyePositionRight[1] = y;
            eyePositionRight[2] = z;
        }
    }

    /**
     * Stores the caller's array by reference, so setPosition and syncIarEyePose later write into
     * that array.
     */
    public void setEyePosition(int eyeType, float[] position) {
        if( eyeType == 0 ) {
            eyePositionLeft = position;
        } else if( eyeType == 1 ) {
            eyePositionRight = position;
        }
    }

    public float[] getEyeRotation(int eyeType) {
        return (eyeType == 0) ? eyeRotationLeft : eyeRotationRight;
    }

    /**
     * Stores by reference; the next updateHeadView will overwrite the caller's array with the head
     * matrix.
     */
    public void setEyeRotation(int eyeType, float[] rotation) {
        if( eyeType == 0 ) {
            eyeRotationLeft = rotation;
        } else if( eyeType == 1 ) {
            eyeRotationRight = rotation;
        }
    }

    /**
     * updateHeadView and setPosition run first and derive eye values from the head pose.
     * syncIarEyePose then overwrites those with the source's own eye data, so the final eye state
     * matches the source.
     */
    public void copyFrom(HeadInfo headInfo) {
        updateHeadView(headInfo.getHeadViewInternal());
        float position[] = headInfo.getPosition();
        setPosition(position[0], position[1], position[2]);

        syncIarEyePose(headInfo);
    }
}
