package com.brisato.lib.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

/**
 * State and common work of the cursor the controller moves: its views, position and image, the
 * stick values that scroll it (message 0 on the handler) and the touch a confirm key makes at
 * its position. Subclasses draw it in showCursor.
 */
abstract class CursorManager implements CursorService {
    /** guards adding and removing the cursor views */
    static final Object lock = new Object();

    ControllerServiceImpl service;
    WindowManager windowManager;
    ImageView cursorView;
    WindowManager.LayoutParams layoutParams;
    Handler handler;
    HandlerThread handlerThread;
    float density = 1f;
    int screenWidth;
    int screenHeight;
    /** cursor mode reported with the cursor state */
    int mode = 0;
    long lastCreateTime = 0;
    boolean touchGameMode = false;
    int cursorResId = -1;
    String cursorPath;
    Bitmap cursorBitmap;
    /** size the image file is scaled to; 0 keeps its own */
    int cursorWidth = 0;
    int cursorHeight = 0;
    float axisX;
    float axisY;
    /** ms between two scroll steps */
    long interval = 20;
    /** position kept by the last hide; -1 centres the next cursor */
    int originX = -1;
    int originY = -1;
    int orientation = -1;
    /** pixels a full stick tilt moves per step */
    int sensitivity = 10;
    boolean touchDown = false;
    /** what Unity reported of the cursor it draws itself */
    boolean unityCursorShow = false;
    /** a hidden cursor comes back where it was */
    boolean enableDisplayAtPrePos = true;
    /** set to run exit once the views are gone */
    boolean exiting = false;
    /** false until the shown cursor has been placed */
    boolean cursorReady = false;
    private long touchDownTime;

    CursorManager(ControllerServiceImpl service) {
        this.service = service;
    }

    /**
     * Shows the cursor with a drawable (resId above 0) or else an image file.
     */
    protected abstract void showCursor(int resId, String path);

    final void createCursor() {
        showCursor(cursorResId, cursorPath);
    }

    @Override
    public final void createCursor(int resId) {
        cursorResId = resId;
        createCursor();
    }

    @Override
    public final void setCursorResource(int resId) {
        cursorResId = resId;
    }

    /**
     * Stops the scrolling that d-pad keys and sticks started.
     */
    final void disableDpad() {
        axisX = 0;
        axisY = 0;
        if (handler != null) {
            handler.removeMessages(0);
        }
    }

    /**
     * Ends the cursor's thread; a later showCursor starts a new one.
     */
    final void exit() {
        exiting = false;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = null;
        handler = null;
    }

    /**
     * Moves a touch that a confirm key holds down along with the cursor.
     */
    final void sendTouchAtCursor() {
        if (touchDown) {
            sendTouch(MotionEvent.ACTION_MOVE);
        }
    }

    /**
     * A touch at the cursor's position, dispatched to the app.
     */
    final void sendTouch(int action) {
        if (layoutParams == null || service == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownTime = now;
        }
        MotionEvent event = MotionEvent.obtain(touchDownTime, now, action, layoutParams.x, layoutParams.y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        service.dispatchInputEvent(event);
    }

    /**
     * After a cursor is shown: keeps it on screen with the current metrics, then marks it ready.
     */
    final void autoAdjustPosition(Context context) {
        if (windowManager == null && context != null) {
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        updateScreenMetrics();
        synchronized (lock) {
            if (layoutParams != null && cursorView != null && windowManager != null) {
                layoutParams.x = Math.max(0, Math.min(layoutParams.x, screenWidth));
                layoutParams.y = Math.max(0, Math.min(layoutParams.y, screenHeight));
                windowManager.updateViewLayout(cursorView, layoutParams);
            }
        }
        cursorReady = true;
    }

    /**
     * Decodes an image file no larger than needed for width x height and scales it to that size;
     * a size of 0 or less keeps the image's own.
     */
    static Bitmap decodeScaledBitmap(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap != null && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    /**
     * While the cursor shows, the d-pad scrolls it and a confirm key (centre, enter, A or the
     * service's enter key) touches at it. Returns whether the key was used.
     */
    final boolean handleKey(ControllerKeyEvent event) {
        if (!isCursorShow()) {
            return false;
        }
        int code = event.getKeyCode();
        boolean down = event.getAction() == 0;
        if (code >= 19 && code <= 22) {
            float value = down ? (code == 19 || code == 21 ? -1f : 1f) : 0f;
            if (code <= 20) {
                axisY = value;
            } else {
                axisX = value;
            }
            scroll();
            return true;
        }
        if (code == 23 || code == 66 || code == 96 || code == service.enterKeyCode) {
            if (down != touchDown) {
                touchDown = down;
                sendTouch(down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
            }
            return true;
        }
        return false;
    }

    /**
     * While the cursor shows, the right stick scrolls it. Returns whether the stick was used.
     */
    final boolean handleStick(StickEvent event) {
        if (!isCursorShow()) {
            return false;
        }
        axisX = Math.abs(event.getAxisValue(2)) > 0.05f ? event.getAxisValue(2) : 0f;
        axisY = Math.abs(event.getAxisValue(3)) > 0.05f ? event.getAxisValue(3) : 0f;
        scroll();
        return true;
    }

    private void scroll() {
        if (handler != null && (axisX != 0f || axisY != 0f)) {
            handler.sendEmptyMessage(0);
        }
    }
}
