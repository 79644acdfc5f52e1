/*
 * Defines device capability bit flags, each a distinct power of two so they can be ORed into one
 * flags value. isSupport tests a flags value against a mask, and getSupportFeatureName turns a
 * flags value into readable text for logs.
 */
package com.brisato.lib.controller;

/**
 * 设备支持的特性
 */
public class Feature {
    /**
     * 加速计
     */
    public static final int FEATURE_ACC = 0x0001;
    /**
     * 陀螺仪
     */
    public static final int FEATURE_GYRO = 0x0002;
    /**
     * 震动马达
     */
    public static final int FEATURE_MOTOR = 0x0004;
    /**
     * 位移
     */
    public static final int FEATURE_MOTION_SENSE = 0x0008;
    /**
     * 物理按键
     */
    public static final int FEATURE_GAMEPAD_KEY = 0x0010;
    /**
     * 键盘按键
     */
    public static final int FEATURE_KEYBOARD_KEY = 0x0020;

    /**
     * 摇杆
     */
    public static final int FEATURE_GAMEPAD_STICK = 0x0040;

    /**
     * 鼠标
     */
    public static final int FEATURE_MOUSE = 0x0080;

    /**
     * 设备支持手势识别
     */
    public static final int FEATURE_GESTURE = 0x0100;

    /**
     * 设备支持姿势识别
     */
    public static final int FEATURE_POSE = 0x0200;

    /**
     * 设备支持外设事件的反馈
     */
    public static final int FEATURE_FEEDBACK = 0x0400;

    /**
     * 设备支持脑波信息的获取
     */
    public static final int FEATURE_BRAIN = 0x0800;

    /**
     * 设备支持骨骼信息
     */
    public static final int FEATURE_BONE = 0x1000;

    /**
     * 设备支持绝对坐标
     */
    public static final int FEATURE_ABS_POS = 0x2000;

    /***
     * 设备支持身体动作
     */
    public static final int FEATURE_BODY_ACT = 0x4000;


    /**
     * 判断flags中是否包含指定特性
     */
    public static boolean isSupport(long flags, int feature) {
        // Every bit of feature has to be set, so a combined mask such as FEATURE_ACC |
        // FEATURE_GYRO (0x0003) passes only when both are present; flags 0x0001 fails it.
        if ((flags & feature) == feature)
            return true;
        return false;
    }

    /**
     * 获取支持的特征的字符串输出
     */
    public static String getSupportFeatureName(long flags) {
        // Tags are appended in this fixed order, ABS_POS first, not by bit value; flags 0x2003
        // gives "Support Features: [ABS_POS][ACC][GYRO]", 0 gives the prefix alone, and bits above
        // 0x4000 are ignored.
        String name = "Support Features: ";
        if (isSupport(flags, FEATURE_ABS_POS)) {
            name += "[ABS_POS]";
        }
        if (isSupport(flags, FEATURE_ACC)) {
            name += "[ACC]";
        }
        if (isSupport(flags, FEATURE_GYRO)) {
            name += "[GYRO]";
        }
        if (isSupport(flags, FEATURE_MOTOR)) {
            name += "[MOTOR]";
        }
        if (isSupport(flags, FEATURE_MOTION_SENSE)) {
            name += "[MOTION_SENSE]";
        }
        if (isSupport(flags, FEATURE_GAMEPAD_KEY)) {
            name += "[GAMEPAD_KEY]";
        }
        if (isSupport(flags, FEATURE_KEYBOARD_KEY)) {
            name += "[KEYBOARD_KEY]";
        }
        if (isSupport(flags, FEATURE_GAMEPAD_STICK)) {
            name += "[GAMEPAD_STICK]";
        }
        if (isSupport(flags, FEATURE_MOUSE)) {
            name += "[MOUSE]";
        }
        if (isSupport(flags, FEATURE_GESTURE)) {
            name += "[GESTURE]";
        }
        if (isSupport(flags, FEATURE_POSE)) {
            name += "[POSE]";
        }
        if (isSupport(flags, FEATURE_FEEDBACK)) {
            name += "[FEEDBACK]";
        }
        if (isSupport(flags, FEATURE_BRAIN)) {
            name += "[BRAIN]";
        }
        if (isSupport(flags, FEATURE_BONE)) {
            name += "[BONE]";
        }
        if (isSupport(flags, FEATURE_BODY_ACT)) {
            name += "[BODY_ACT]";
        }

        return name;
    }
}
