/*
 * Holds the latest event of each input kind (keys, touch, stick, gyro, acceleration, motion
 * sensing, brain, pose, mouse and body), together with the key and touch timestamps. clear()
 * resets each of these fields, so the next capture starts empty.
 */
package com.brisato.lib.controller;

import android.view.MotionEvent;

import com.brisato.lib.spec.BrainEvent;

/**
 * 传感器状态快照
 */
public final class EventSnapshot {
    /**
     * 按键事件的按键信息
     */
    int[] keyCodes = null;

    /**
     * 按键事件的发生时间
     */
    long keyTimestamp = 0;

    /**
     * 触摸事件
     */
    MotionEvent motionEvent = null;

    /**
     * 手柄摇杆事件
     */
    StickEvent stickEvent = null;

    /**
     * 陀螺仪事件
     */
    GyroEvent gyroEvent = null;

    /**
     * 加速度事件
     */
    AccEvent accEvent = null;

    /**
     * 体感识别事件
     */
    MotionSenseEvent motionSenseEvent = null;

    /**
     * 脑波数据
     */
    BrainEvent brainEvent;

    /**
     * 姿态数据
     */
    PoseEvent poseEvent;

    /**
     * 鼠标数据
     */
    MouseEvent mouseEvent;

    /**
     * motionEvent事件所发生的时间
     */
    long motionTimestamp = 0;
    
    BodyEvent bodyEvent;

    /**
     * 清空内部临时数据
     */
    public final void clear() {
        // Every field is reset here, so after clear() each event reference is null and both
        // timestamps are 0.
        keyCodes = null;
        keyTimestamp = 0;
        stickEvent = null;
        gyroEvent = null;
        accEvent = null;
        motionSenseEvent = null;
        brainEvent = null;
        poseEvent = null;

        mouseEvent = null;
        
        motionTimestamp = 0;
        motionEvent = null;
        bodyEvent=null;
    }
}
