package com.brisato.lib.vr;

/**
 * Reordering these changes each value's ordinal().
 */
public enum TRACKER_LOCK_STATE {
	LOCK_CURRENT,		// 锁定当前方向
	LOCK_FRONT,			// 锁定当前屏幕正方向 (yaw=0)
	LOCK_NONE			// 不锁定
}
