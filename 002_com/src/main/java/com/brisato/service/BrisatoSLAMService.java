package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

/**
 * SLAM tracking service (TYPE.SLAM), behind the SLAM plugin licence. The enum ordinals are the
 * values native SLAM code uses, so their order is fixed.
 */
public abstract class BrisatoSLAMService extends BrisatoBaseVerifyService {
    public enum SLAM_MODE {
        SIX_DOF
    }

    public enum SLAM_RUN_STATE {
        NONE, RESUME
    }

    public enum SLAM_PARAM {
        CMD_RESET, CMD_CHANGE_MODE, STATE_RUNNING, STATE_LOSS
    }

    public BrisatoSLAMService(Context context) {
        super(context);
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getSLAMPluginId();
    }

    public abstract void setBrisatoSLAMListener(IBrisatoSLAMListener listener);

    public abstract void start();

    public abstract void stop();

    public abstract void reset();

    public abstract void setSLAMode(SLAM_MODE mode);

    public abstract SLAM_MODE getSLAMode();

    public abstract float[] getProjection();

    public abstract float[] getProjection(int offset);

    public abstract boolean isRunning();

    public abstract SLAM_RUN_STATE getRunningState();

    public abstract boolean hasLoss();

    public abstract void getRotAndPosMatrix(float[] rot, float[] trans, float[] rot_src, float[] trans_src);

    public abstract int getParameterInt(int type);

    public abstract void setParameterInt(int type, int value);

    public abstract String getParameters(String key);

    public abstract void setParameters(String key, String value);
}
