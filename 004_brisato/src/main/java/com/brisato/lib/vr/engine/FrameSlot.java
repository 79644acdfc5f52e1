/*
 * Holds the state of one buffer group: a frame id taken from a static counter that create()
 * increments, plus per-eye ready and pending flags for eyes 0 and 1.
 */
package com.brisato.lib.vr.engine;

/**
 * 一个缓冲组对应一个该类的实例
 *
 */
final class FrameSlot {

    /**
     * Shared by every slot, so create() hands out ids 0, 1, 2 and so on in creation order.
     */
    private static long id = 0;

    /**
     * 该缓冲组所渲染的帧的id
     */
    long frameId;

    float[] timestamps;

    /**
     * 标记是否已渲染完毕，true说明渲染完毕
     */
    private boolean[] ready = new boolean[2];

    /**
     * 标记是否已开始渲染
     */
    private boolean[] pending = new boolean[2];

    static FrameSlot create() {
        FrameSlot slot = new FrameSlot(id);
        id += 1;
        return slot;
    }

    private FrameSlot(long frameId) {
        this.frameId = frameId;
    }

    /**
     * 标记该缓冲组指定眼的资源未被占用，下次可接受更新
     */
    public final void reset(int eyeIndex) {
        ready[eyeIndex] = false;
        pending[eyeIndex] = false;
    }

    /**
     * Sets ready and clears pending for that eye.
     */
    public final void markReady(int eyeIndex) {
        ready[eyeIndex] = true;
        pending[eyeIndex] = false;
    }
}
