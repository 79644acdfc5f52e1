/*
 * Shared base for head trackers: subclasses supply rotation matrices, head info and reset, while
 * this class adds a timed lock that stops tracking and a conversion from a rotation matrix to
 * Euler angles. lockTracker posts a chain of delayed callbacks, all tagged with a private token,
 * that ends in stopTracker about five seconds later if the tracker is still locked and a motion
 * listener is set. unlockTracker cancels whatever is pending under that token, restarts the
 * tracker if it had been stopped and then calls reset. The locked and wasStopped flags are the
 * state these two paths share.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.SystemClock;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.api.VrMarker;

public abstract class TrackerBase {
    protected Handler handler;
    /**
     * Every lock callback is tagged with this token so that unlockTracker can cancel just those
     * callbacks in one call.
     */
    private final Object lockToken = new Object();
    protected HeadInfo headInfo;
    private float[] headMatrix = new float[16];
    private float[] eulerBuffer = new float[3];

    boolean locked = false;

    private boolean dtrEnabled = true;

    private boolean wasStopped = false;
    VrMarker motionListener;
    protected TrackerBase(Context context) {
        // A Handler built with no arguments binds to the Looper of the constructing thread, so
        // subclasses must be constructed on a thread that has one, and the lock callbacks run on
        // that thread.
        handler = new Handler();
        headInfo = new HeadInfo();
        Matrix.setIdentityM(headMatrix, 0);
    }

    public abstract float[] getCurrentRotationMatrix(long currentTimestamp);

    public abstract HeadInfo getHeadInfo(long currentTimestamp);

    public abstract HeadInfo getHeadInfo();

    public abstract void reset();

    public HeadInfo getDefaultHeadInfo() {
        float[] headMatrix = this.headMatrix;
        float[] eulern = this.eulerBuffer;

        headInfo.updateHeadView(headMatrix);
        return headInfo;
    }

    public void setEnable(boolean en){};
    public abstract void onStart();

    public abstract void onStop();

    public void onPause() {}

    public void onResume() {}

    public void setMotionChangedListener(VrMarker motionListener) {
        this.motionListener = motionListener;
    }

    public void handleMotionChanged() {
        // After setDTRMode(false) this returns before any rotation is read.
        if (!dtrEnabled) return;
        float[] rotation = getCurrentRotationMatrix(0);

        HeadInfo headInfo = this.headInfo;
        if (headInfo == null) {
            return;
        }

        float[] eulerAngles = new float[3];
        getEulerAngles(rotation, eulerAngles, 0);

        VrMarker motionListener= this.motionListener;
        if (motionListener != null) {
        }

        long time = System.currentTimeMillis();
    }

    /**
     * Reads rmat as a column-major 4x4 matrix, the layout android.opengl.Matrix uses, and writes
     * three negated angles in radians starting at offset. Example: the identity matrix has
     * rmat[6]=0, which gives psi=0, cosPsi=1, theta=atan2(0,1)=0 and phi=atan2(0,1)=0, so all
     * three outputs are zero.
     */
    public void getEulerAngles(float rmat[], float outEuler[], int offset) {
        // outEuler needs three slots from offset onward: length 3 with offset 1 gives 4 > 3 and
        // throws.
        if (offset + 3 > outEuler.length)
            throw new IllegalArgumentException("Not enough space to write the result");

        float psi = (float) Math.asin(rmat[6]);

        float theta;
        float phi;

        double cosPsi = Math.sqrt(1.0f - rmat[6] * rmat[6]);
        // A cosine below 0.01 (|rmat[6]| above about 0.99995) means psi is near ±90°, where theta
        // and phi can't be separated, so theta is fixed at 0 and the whole remaining rotation is
        // put into phi.
        if (cosPsi >= 0.01f) {
            theta = (float) Math.atan2(-rmat[2], rmat[10]);
            phi = (float) Math.atan2(-rmat[4], rmat[5]);
        } else {
            theta = 0;
            phi = (float) Math.atan2(rmat[1], rmat[0]);
        }

        outEuler[offset + 0] = -psi;
        outEuler[offset + 1] = -theta;
        outEuler[offset + 2] = -phi;
    }

    public void lockTracker() {
        synchronized (this) {
            // A second lock while already locked schedules nothing, so at most one chain is
            // pending at a time.
            if (locked) return;

            locked = true;

            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // locked is checked again at each step because unlockTracker may clear it
                        // between posts; without a motion listener the chain stops here and
                        // stopTracker is never reached.
                        if (locked && motionListener != null) {
                            VrMarker listener = motionListener;
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (locked && handler != null) {
                                            // Posting at the current uptime runs stopTracker on
                                            // the next pass of the looper, still tagged with
                                            // lockToken so that an unlock can still cancel it.
                                            handler.postAtTime(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stopTracker();
                                                }
                                            }, lockToken, SystemClock.uptimeMillis());
                                        }
                                    }
                                }, lockToken, SystemClock.uptimeMillis() + 3000);
                            }
                        }
                    }
                }, lockToken, SystemClock.uptimeMillis() + 2000);
            }
        }
    }

    public void unlockTracker() {
        synchronized (this) {
            if (!locked) return;
            locked = false;
            if (handler != null) {
                // Removes only the callbacks posted with lockToken and leaves other work on the
                // handler in place.
                handler.removeCallbacksAndMessages(lockToken);
            }
            VrMarker listener = this.motionListener;
            if ((wasStopped)) {
                startTracker();
            }
            // reset runs on every unlock that actually clears the lock, whether or not the tracker
            // had been stopped.
            reset();
        }
    }

    public void stopTracker() {
        // This base version only records the stop and logs it; unlockTracker reads the flag to
        // decide whether startTracker is needed.
        wasStopped=true;
        NVRLog.i("Tracker on Pause");
    }

    public void startTracker() {
        wasStopped=false;
        NVRLog.i("Tracker on Resume");
    }

    public void setDTRMode(boolean dtr)
    {
        this.dtrEnabled = dtr;
    }
}
