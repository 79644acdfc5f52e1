/*
 * Common base for head trackers: it holds a shared HeadInfo, converts rotation matrices to Euler
 * angles, and runs a lock/unlock cycle that can pause tracking after a delay. Subclasses supply
 * the pose through getCurrentRotationMatrix and getHeadInfo, and they extend
 * stopTracker/startTracker to act on their sensors. lockTracker posts timed callbacks on
 * mMainHandler that end in stopTracker. unlockTracker clears the lock, calls startTracker if the
 * tracker was paused, then calls reset. The locked, paused and lockGeneration fields tie these
 * calls together.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Handler;

import com.brisato.lib.vr.NVRLog;

public abstract class BaseTracker {
    /**
     * 变换矩阵
     */
    private float[] headViewMatrix = new float[16];

    private float[] eulerAngles = new float[3];

    protected HeadInfo headInfo;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the tracker, so
     * construction needs a thread with a Looper, and the lock timers run on that thread.
     */
    protected Handler mMainHandler = new Handler();

    /**
     * Package-visible so subclasses in this package can read it; TrackerNative returns its cached
     * pose while this is set.
     */
    boolean locked = false;

    private boolean enabled = true;

    private Context mContext;

    private boolean dtrEnabled = true;

    private boolean paused = false;

    /**
     * Increased on each successful lockTracker call; the delayed callbacks capture the value and
     * act only while it is unchanged.
     */
    private int lockGeneration = 0;

    public interface MotionChangedListener {
    }

    MotionChangedListener motionListener;

    private long lastCheckTime = 0;

    protected BaseTracker(Context c) {
        this.mContext = c;
        headInfo = new HeadInfo();

        Matrix.setIdentityM(headViewMatrix, 0);
    }

    /**
     * Pushes the identity matrix into the shared headInfo and returns that same object, not a
     * copy.
     */
    public HeadInfo getDefaultHeadInfo() {
        float[] currentRotation = headViewMatrix;
        headInfo.updateHeadView(currentRotation);
        return headInfo;
    }

    public abstract HeadInfo getHeadInfo();

    public abstract HeadInfo getHeadInfo(long timestamp);

    public abstract void reset();

    public abstract void onStart();

    public abstract void onStop();

    public abstract float[] getCurrentRotationMatrix(long timestamp);

    public void onPause() {

    }

    public void onResume() {

    }

    public void setEnable(boolean enable) {
        this.enabled = enable;
    }

    public void setMotionChangedListener(MotionChangedListener listener) {
        this.motionListener = listener;
    }

    public void setDTRMode(boolean enabled) {
        this.dtrEnabled = enabled;
    }

    /**
     * Does nothing while DTR mode is off; otherwise samples the rotation with timestamp 0,
     * converts it to Euler angles and stamps lastCheckTime in wall-clock milliseconds.
     */
    public void handleMotionChanged() {
        if (!dtrEnabled) {
            return;
        }
        float[] currentRotation = getCurrentRotationMatrix(0);
        if (headInfo == null) {
            return;
        }
        float[] angles = new float[3];
        getEulerAngles(currentRotation, angles, 0);

        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Reads a 16-float matrix at the fixed indices below and writes three angles at offset, in the
     * order -z, -y, -x. offset + 3 must fit in angles, so length 3 with offset 1 throws. For the
     * identity matrix, index 6 is 0, so z = asin(0) = 0 and norm = 1, both atan2 calls give 0, and
     * all three outputs are 0.
     */
    public void getEulerAngles(float rotationMatrix[], float angles[],
                               int offset) {
        if (offset + 3 > angles.length) {
            throw new IllegalArgumentException(
                    "Not enough space to write the result");
        }

        float x, y, z;

        float r20 = rotationMatrix[6];

        z = (float) Math.asin(r20); // [-PI/2, PI/2]

        float r22 = rotationMatrix[10];
        float r10 = rotationMatrix[2];
        float r00 = rotationMatrix[0];
        float r01 = rotationMatrix[4];
        float r11 = rotationMatrix[5];

        // norm equals |cos z|. It falls below 0.01 only when |r20| exceeds about 0.99995; there
        // the regular atan2 pairs degenerate, so y is pinned to 0 and x is taken from indices 1
        // and 0 instead.
        double norm = Math.sqrt(1 - (r20 * r20));

        // standard case.
        if (norm >= 0.01f) {
            y = (float) Math.atan2(-r10, r22);
            x = (float) Math.atan2(-r01, r11);
        } else {// Gimbal lock.
            y = 0.0f;
            x = (float) Math.atan2(rotationMatrix[1], r00);
        }

        angles[offset] = -z;
        angles[offset + 1] = -y;
        angles[offset + 2] = -x;
    }

    /**
     * Sets locked once; a repeat call while locked returns. After 2000 ms the first callback
     * checks that the lock is still the same generation and that a motion listener is set. It then
     * waits 3000 ms more, rechecks, and posts stopTracker, so a lock held about 5 seconds pauses
     * the tracker. If an unlock and relock happen inside that window, the old callbacks see an
     * older generation, e.g. 1 against 2, and stop.
     */
    public void lockTracker() {
        synchronized (this) {
            if (locked) {
                return;
            }
            locked = true;
            lockGeneration++;
            final int generation = lockGeneration;
            if (mMainHandler != null) {
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (locked && generation == lockGeneration && motionListener != null && mMainHandler != null) {
                            mMainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (locked && generation == lockGeneration && mMainHandler != null) {
                                        mMainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                stopTracker();
                                            }
                                        });
                                    }
                                }
                            }, 3000);
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Returns early when not locked. Restarting before reset matters when the timers already
     * paused the tracker: startTracker turns the sensors back on, then the subclass reset runs.
     */
    public void unlockTracker() {
        synchronized (this) {
            if (!locked) {
                return;
            }

            locked = false;

            if (paused) {
                startTracker();
            }

            reset();
        }
    }

    /**
     * Only flips paused and logs here. Subclasses add the sensor work and call super so that
     * unlockTracker knows to restart.
     */
    public void stopTracker() {
        paused = true;
        NVRLog.i("Tracker on Pause");
    }

    public void startTracker() {
        paused = false;
        NVRLog.i("Tracker on Resume");
    }
}
