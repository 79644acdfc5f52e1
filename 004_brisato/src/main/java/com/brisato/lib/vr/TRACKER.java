package com.brisato.lib.vr;

/**
 * Head tracker in use. The value is stored in AppCheckHelper.trackerType and returned by
 * BrisatoVRActivity.getCardboardTrackerType.
 */
public enum TRACKER {
    ORIGIN, // 浮精追踪器
    NVR, // 尼比鲁追踪器
    DLODLO // Dlodlo data provider
}
