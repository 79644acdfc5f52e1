package com.brisato.lib.vr.listener;

/**
 * Listener to setup/update eye's view matrix,projection matrix and furstum vectors.
 */
public interface NVREyeInfoListener {
    /**
     * On view matrix update.
     * @param eye eye index
     * @param viewMatrix new view matrix
     */
    void onViewUpdate(int eye, float[] viewMatrix);

    /**
     * On projection matrix update.
     * @param eye eye index
     * @param projMatrix new projection matrix
     */
    void onProjectionUpdate(int eye, float[] projMatrix);

    /**
     * On furstum vectors update.
     * @param eye eye index
     * @param vector new furstum vectors
     */
    void onFurstumUpdate(int eye, float[] vector);
}
