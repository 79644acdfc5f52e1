package com.brisato.lib.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** 处理光标移动等消息的handler */
final class WindowCursorService$1 extends Handler {

    private WindowCursorService cursor;

    WindowCursorService$1(WindowCursorService cursor2, Looper looper) {
        super(looper);
        cursor = cursor2;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg == null) return;
        // Drops queued messages of the same kind, so a burst of requests is handled once.
        removeMessages(msg.what);

        // Nothing is handled unless both cursor views exist.
        if (cursor.cursorView == null || cursor.secondCursorView == null) {
            return;
        }

        if (msg.what == 0) { // 光标滚动更新
            if (cursor.axisX != 0.0f || cursor.axisY != 0.0f) {
                boolean b = WindowCursorService.moveCursor(cursor, cursor.axisX, cursor.axisY);

                if (b) {
                    // Scrolling repeats every interval while an axis is non-zero and moveCursor
                    // returns true.
                    sendEmptyMessageDelayed(0, cursor.interval);
                }

            }

        } else if (msg.what == 1) {
            WindowCursorService.adjustOrientation(cursor);
        } else if (msg.what == 255) {
            cursor.hideCursor();
        } else if (msg.what == 256) {
            if (cursor.service != null) {
                cursor.autoAdjustPosition(cursor.service.getContext());
            }

        } else if (msg.what == 1024) {
            // Message 1024 expects arg1 and arg2 as coordinates and obj as a Boolean that selects
            // relative movement.
            WindowCursorService.moveCursorBy(cursor, msg.arg1, msg.arg2, (Boolean) msg.obj);
        }
    }

}
