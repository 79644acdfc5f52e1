/*
 * Shows a pointer as two overlay ImageViews, one in each half of the display, and moves them from
 * stick input or explicit offsets. showCursor posts a delayed task to a dedicated HandlerThread
 * that builds both views and adds them through WindowManager; hideCursor posts RemoveCursorTask to
 * the same thread. CursorHandler runs the work by message code: 0 repeats stick scrolling, 1
 * rechecks orientation, 255 hides, 256 runs autoAdjustPosition and 1024 applies a move. The
 * right-half copy sits about screenWidth*(1+4*speed) pixels right of the left one, and views are
 * created and removed under the shared CursorManager lock.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

final class WindowCursorService extends CursorManager implements CursorService, FloatListener {

    /**
     * 摇杆值阈值(绝对值), 超过0.65时视为±1
     */
    private static final double TRASHOLD = 0.65;

    /**
     * 悬浮窗口中副屏的位置=原点位置+WIDTH*(4*偏移值+1)
     */
    WindowManager.LayoutParams secondLayoutParams = null;

    /**
     * 副屏指向的ImageView视图
     */
    ImageView secondCursorView = null;

    /**
     * 标准状况下主屏与副屏偏移, 即(4*offset+1)个屏幕宽度
     */
    float speed = 0.004f;

    /**
     * Delayed task that adds the cursor views; hideCursor cancels it while it is still pending.
     */
    private Runnable pendingShow = null;


    /**
     * 更新屏幕大小(半屏宽度与高度)及密度
     */
    @Override
    public final void updateScreenMetrics() {
        // Without a window manager the display cannot be read, so the stored metrics stay as they
        // were.
        if (service == null || windowManager == null) return;

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        density = dm.density;
        // screenWidth holds half the display width because each cursor lives in one half; a
        // 1080x1920 display gives screenWidth 540 and screenHeight 1920.
        screenWidth = dm.widthPixels / 2;
        screenHeight = dm.heightPixels;

        if (service != null && service.cursorState != null) {
            // The cursor state receives the half width as its horizontal limit.
            service.cursorState.setDensity(density);
            service.cursorState.setMaxH(screenHeight);
            service.cursorState.setMaxW(screenWidth);
        }

    }

    public WindowCursorService(ControllerServiceImpl service, float speed) {
        super(service);
        // An offset outside the open range (0, 0.5) is ignored and the default 0.004 stays.
        if (speed > 0 && speed < 0.5)
            this.speed = speed;
    }

    @Override
    protected final void showCursor(int cursorResId, String cursorPath) {
        // An overlay is attempted only for an Activity context, with the cursor enabled and not
        // disabled by the service.
        if (service == null || service.mContext == null || service.cursorEnabled == false
                || (service.mContext instanceof Activity) == false || service.isCursorDisabled() == true)
            return;
        // In unityMode with a stopped delegate no views are built; the service is only notified
        // that the cursor is shown.
        if (service.unityMode == true) {
            if (service.cursorDelegate != null && service.cursorDelegate.isRunning() == false) {
                service.notifyCursorShow(true, mode);
                return;
            }
        }

        // Requests within one second of the last creation are dropped; for example, a second call
        // 400 ms after the first returns with nothing changed.
        if (lastCreateTime > 0 && System.currentTimeMillis() - lastCreateTime < 1000) {
            Log.w("CursorServiceImpl", "TOO FREQUENT TO CREATE CURSOR!");
            return;
        }
        lastCreateTime = System.currentTimeMillis();

        // Outside touchGameMode a running delegate draws the cursor itself, and no overlay views
        // are created.
        if (!touchGameMode) {
            if (service != null && service.cursorDelegate != null && service.cursorDelegate.isRunning() == true) {
                service.cursorDelegate.showCursor();
                return;
            }
        }

        Context context = service.getContext();
        if (context == null) return;
        if (!(context instanceof Activity)) return;

        if (windowManager == null) {
            // The manager is taken from the application context once and reused by later calls.
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE);
        }

        this.cursorResId = cursorResId;
        this.cursorPath = cursorPath;

        // An existing cursor is hidden first, which also cancels a show task that is still
        // pending.
        if (isCursorShow() == true) {
            hideCursor();
        }

        // The worker thread and its handler are created lazily, and again after the thread has
        // died; every cursor message and task runs on it.
        if (handlerThread == null || handlerThread.isAlive() == false) {
            handlerThread = new HandlerThread("window-cursor");
            handlerThread.start();
            handler = new CursorHandler(this, handlerThread.getLooper());
        }

        // The views are built 100 ms later on the worker thread; keeping the Runnable in
        // pendingShow lets hideCursor cancel it.
        handler.postDelayed(pendingShow = new Runnable() {

            @Override
            public void run() {
                if (windowManager == null) return;

                // The checks are repeated under the lock because the service may have changed
                // during the delay.
                synchronized (lock) {
                    if (service == null) return;
                    if (service.getContext() == null) return;
                    if (service.cursorEnabled == false) return;

                    // 先移除已存在的光标视图
                    if (cursorView != null) {
                        try {
                            if (windowManager != null) {
                                windowManager.removeView(cursorView);
                                cursorView = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (secondCursorView != null) {
                        try {
                            if (windowManager != null) {
                                windowManager.removeView(secondCursorView);
                                secondCursorView = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    cursorView = new ImageView(service.getContext());
                    secondCursorView = new ImageView(service.getContext());

                    // The image source is chosen in order: a loaded bitmap, then a positive
                    // resource id, then a file path; with none of these the views are added
                    // without an image.
                    if (cursorBitmap != null) {
                        cursorView.setImageBitmap(cursorBitmap);
                        secondCursorView.setImageBitmap(cursorBitmap);
                    } else if (WindowCursorService.this.cursorResId > 0) {
                        cursorView.setImageResource(WindowCursorService.this.cursorResId);
                        secondCursorView.setImageResource(WindowCursorService.this.cursorResId);
                    } else if (WindowCursorService.this.cursorPath != null) {
                        File f = new File(WindowCursorService.this.cursorPath);
                        // A missing file aborts creation and leaves both views null, so
                        // isCursorShow stays false.
                        if (!f.exists()) {
                            cursorView = null;
                            secondCursorView = null;
                            return;
                        }
                        // The file is decoded separately for each view, at cursorWidth by
                        // cursorHeight.
                        cursorView.setImageBitmap(decodeScaledBitmap(f, cursorWidth, cursorHeight));
                        secondCursorView.setImageBitmap(decodeScaledBitmap(f, cursorWidth, cursorHeight));
                    }

                    cursorView.setScaleType(ImageView.ScaleType.FIT_XY);
                    secondCursorView.setScaleType(ImageView.ScaleType.FIT_XY);

                    layoutParams = new WindowManager.LayoutParams();
                    layoutParams.type = 2010; // WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                    updateScreenMetrics();
                    // A negative origin means no saved position, so the cursor is centred in the
                    // left half; otherwise the position saved at the last removal is reused.
                    if (originX < 0 || originY < 0) {
                        placeCursor(
                                screenWidth, screenHeight, 0, layoutParams, speed);
                    } else {
                        layoutParams.x = originX;
                        layoutParams.y = originY;
                    }
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.format = PixelFormat.RGBA_8888;

                    cursorReady = false;

                    try {
                        GlobalLog.e("ADD VIEW: " + cursorView);
                        windowManager.addView(cursorView, layoutParams);
                    } catch (Exception e) {
                        // A failed add nulls only this view, and the second view is still
                        // attempted.
                        e.printStackTrace();
                        cursorView = null;
                    }


                    secondLayoutParams = new WindowManager.LayoutParams();
                    secondLayoutParams.type = 2010; // WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                    secondLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    secondLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                    updateScreenMetrics();
                    if (originX < 0 || originY < 0) {
                        placeCursor(
                                screenWidth, screenHeight, 1, secondLayoutParams, speed);
                    } else {
                        // The copy is shifted by one half width plus 4*speed half widths, e.g.
                        // 540*1.016 = 548.64 pixels, and keeps the same height.
                        secondLayoutParams.x = (int) (layoutParams.x + screenWidth * (1 + 4 * speed));
                        secondLayoutParams.y = originY;
                    }
                    secondLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    secondLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    secondLayoutParams.format = PixelFormat.RGBA_8888;

                    try {
                        GlobalLog.e("ADD VIEW2: " + secondCursorView);
                        windowManager.addView(secondCursorView, secondLayoutParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                        secondCursorView = null;
                    }

                    // Orientation is checked at once, and message 256 runs autoAdjustPosition half
                    // a second later.
                    adjustOrientation(WindowCursorService.this);
                    if (handler != null)
                        handler.sendEmptyMessageDelayed(256, 500);

                    if (service != null && service.isClose() == false) {
                        service.notifyCursorShow(isCursorShow(), mode);
                    }

                }

            }

        }, 100);
    }

    /**
     * 隐藏所有的光标
     */
    @Override
    public final void hideCursor() {
        GlobalLog.e("PREPARE CURSOR2");

        if (service == null || service.getContext() == null) return;

        // When the delegate is running it hides its own cursor, and the overlay views are left
        // untouched.
        if (!touchGameMode) {
            if (service != null && service.cursorDelegate != null && service.cursorDelegate.isRunning() == true) {
                service.cursorDelegate.hideCursor();
                return;
            }
        }

        if (windowManager == null) return;

        // Cancelling the pending show stops a just-requested cursor from appearing after it was
        // hidden.
        if (handler != null && pendingShow != null) handler.removeCallbacks(pendingShow);

        if (cursorView == null && secondCursorView == null) {
            GlobalLog.e("CURSOR is null");
            cursorView = null;
            secondCursorView = null;
            return;
        }

        disableDpad();

        touchDown = false;

        // Removing message 0 ends stick scrolling before the views go away.
        handler.removeMessages(0);

        if (handler != null) {
            // Removal is posted to the same worker thread that adds the views, and it also takes
            // the shared lock.
            handler.post(new RemoveCursorTask(this));
        }
    }

    /**
     * 将指定光标移动到其所在半屏的中央(带偏移)
     * 
     * @param index
     *            0为主屏，1为副屏
     */
    public static void placeCursor(
            int screenWidth, int screenHeight, int index, WindowManager.LayoutParams secondLayoutParams,
            double offset) {
        // With screenWidth 540, screenHeight 1920 and offset 0.004, index 0 gives x = 270 - 4.32,
        // truncated to 265, and y 960; index 1 gives x = 810 + 4.32, truncated to 814, and y 960.
        if (index == 0) {
            secondLayoutParams.x = (int) ((float) screenWidth / 2.0 - screenWidth * offset * 2.0);
            secondLayoutParams.y = (int) ((float) screenHeight / 2.0);
        } else if (index == 1) {
            secondLayoutParams.x = (int) ((float) screenWidth / 2.0 * 3.0 + screenWidth * offset * 2.0);
            secondLayoutParams.y = (int) ((float) screenHeight / 2.0);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void resetOriginPosition() {
        // Clearing the origin makes the next showCursor centre the cursor instead of reusing the
        // last position; views already shown are moved to the centres now.
        originX = -1;
        originY = -1;

        if (layoutParams != null && cursorView != null && windowManager != null) {
            placeCursor(
                    screenWidth, screenHeight, 0, layoutParams, speed);
            if (windowManager != null && cursorView != null && layoutParams != null)
                windowManager.updateViewLayout(cursorView, layoutParams);
        }

        if (secondLayoutParams != null && secondCursorView != null && windowManager != null) {
            placeCursor(
                    screenWidth, screenHeight, 1, secondLayoutParams, speed);
            if (windowManager != null && secondCursorView != null && secondLayoutParams != null)
                windowManager.updateViewLayout(secondCursorView, secondLayoutParams);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isCursorShow() {
        // In unityMode with a stopped delegate, the stored unityCursorShow flag is returned
        // instead of checking the views.
        if (service != null && service.unityMode && service.cursorDelegate != null
                && service.cursorDelegate.isRunning() == false)
            return unityCursorShow;
        if (windowManager == null) return false;
        synchronized (lock) {
            // A cursor counts as shown when either view exists, so one failed addView still
            // reports true.
            return cursorView != null || secondCursorView != null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onFloatValue(float opt) {
        // A value outside (0, 0.5), or within 1e-6 of the current offset, changes nothing; a real
        // change hides a visible cursor and then calls createCursor.
        if (opt > 0 && opt < 0.5) {
            if (Math.abs(opt - speed) > 1e-6) {
                speed = opt;
                if (isCursorShow()) {
                    hideCursor();
                    createCursor();
                }
            }
        }
    }

    /**
     * 按摇杆值移动光标
     *
     * @return 是否继续滚动
     */
    static boolean moveCursor(WindowCursorService ws_, float axisX_, float axisY_) {
        // Missing views or a missing window manager stop the scroll messages and return without
        // moving anything.
        if (ws_.layoutParams == null || ws_.cursorView == null || ws_.windowManager == null) {
            if (ws_.handler != null) {
                ws_.handler.removeMessages(0);
            }
            return true;
        }

        if (ws_.handler == null) return true;

        // Deflections past 0.65 snap to full speed, e.g. 0.7 becomes 1 and -0.9 becomes -1, while
        // smaller ones scale linearly.
        if (axisX_ < -TRASHOLD) axisX_ = -1f;
        if (axisX_ > TRASHOLD) axisX_ = 1f;

        if (axisY_ < -TRASHOLD) axisY_ = -1f;
        if (axisY_ > TRASHOLD) axisY_ = 1f;

        // The step in pixels is sensitivity times the axis value, truncated; with sensitivity 20,
        // axis 1 moves 20 pixels and axis 0.3 moves 6.
        int mwidth_div2 = (int) (ws_.sensitivity * axisX_);
        int mheight_div2 = (int) (ws_.sensitivity * axisY_);

        int x = ws_.layoutParams.x;
        int y = ws_.layoutParams.y;

        x = (x + mwidth_div2);
        y = (y + mheight_div2);

        boolean isContinue = true;

        // At the left or top edge the position is clamped to 0 and the queued scroll message is
        // removed, but true is returned, so CursorHandler posts the next step again.
        if (x < 0) {
            x = 0;
            ws_.handler.removeMessages(0);
        } else {
            // Past the right limit of half width plus 15 density units (570 for width 540 at
            // density 2), x is clamped only when moving right, and false ends the repeating
            // scroll.
            if (x > (ws_.screenWidth + 15 * ws_.density)) {
                if (mwidth_div2 > 0) x = ws_.screenWidth + (int) (15 * ws_.density);
                ws_.handler.removeMessages(0);
                isContinue = false;
            }
        }

        if (y < 0) {
            y = 0;
            ws_.handler.removeMessages(0);
        } else {
            if (y > (ws_.screenHeight + 15 * ws_.density)) {
                if (mheight_div2 > 0) y = ws_.screenHeight + (int) (15 * ws_.density);
                ws_.handler.removeMessages(0);
                isContinue = false;
            }
        }

        ws_.layoutParams.x = x;
        ws_.layoutParams.y = y;

        // The right-half copy follows at the fixed offset, so both cursors move in step.
        ws_.secondLayoutParams.x = (int) (x + ws_.screenWidth * (1 + 4 * ws_.speed));
        ws_.secondLayoutParams.y = y;

        if (ws_.windowManager != null && ws_.cursorView != null && ws_.layoutParams != null) {
            ws_.windowManager.updateViewLayout(ws_.cursorView, ws_.layoutParams);
            ws_.sendTouchAtCursor();
        }

        if (ws_.windowManager != null && ws_.secondCursorView != null
                && ws_.secondLayoutParams != null) {
            ws_.windowManager.updateViewLayout(ws_.secondCursorView, ws_.secondLayoutParams);
        }

        // cursorState records only the left-half position.
        if (ws_.service != null && ws_.service.cursorState != null) {
            ws_.service.cursorState.setCurrentX(x);
            ws_.service.cursorState.setCurrentY(y);
        }

        return isContinue;
    }

    static void adjustOrientation(WindowCursorService ws_) {
        // Every call refreshes the metrics, but the cursors are moved only when the display
        // orientation differs from the stored one.
        if (ws_.windowManager == null || ws_.service.isClose()) return;

        int orient = ws_.windowManager.getDefaultDisplay().getOrientation();

        ws_.updateScreenMetrics();

        if (orient != ws_.orientation) {
            if (ws_.layoutParams != null && ws_.cursorView != null) {
                WindowCursorService.placeCursor(ws_.screenWidth, ws_.screenHeight, 0, ws_.layoutParams, ws_.speed);
                if (ws_.windowManager != null && ws_.cursorView != null && ws_.layoutParams != null)
                    ws_.windowManager.updateViewLayout(ws_.cursorView, ws_.layoutParams);
            }

            if (ws_.secondLayoutParams != null && ws_.secondCursorView != null) {
                WindowCursorService.placeCursor(ws_.screenWidth, ws_.screenHeight, 1, ws_.secondLayoutParams, ws_.speed);
                if (ws_.windowManager != null && ws_.secondCursorView != null && ws_.secondLayoutParams != null)
                    ws_.windowManager.updateViewLayout(ws_.secondCursorView, ws_.secondLayoutParams);
            }

            ws_.onFloatValue(ws_.speed);
            // Storing the new orientation means later calls with the same orientation only refresh
            // the metrics.
            ws_.orientation = orient;
        }
    }

    static void moveCursorBy(WindowCursorService ws_, int dx_, int dy_, boolean relative_) {

        if (ws_.handler == null) return;

        // Without views or a window manager, the queued move messages (code 1024) are dropped.
        if (ws_.layoutParams == null || ws_.cursorView == null || ws_.windowManager == null) {
            if (ws_.handler != null) ws_.handler.removeMessages(1024);
            return;
        }

        int x_ = ws_.layoutParams.x;
        int y_ = ws_.layoutParams.y;

        // When relative is set, the offsets are added to the current left-half position; otherwise
        // they are the new coordinates. For example, (10, -5) from (265, 960) gives (275, 955) or
        // (10, -5); unlike moveCursor, no edge clamping is applied.
        if (relative_) {
            x_ += dx_;
            y_ += dy_;
        } else {
            x_ = dx_;
            y_ = dy_;
        }

        ws_.layoutParams.x = x_;
        ws_.layoutParams.y = y_;

        ws_.secondLayoutParams.x = (int) (x_ + ws_.screenWidth * (1 + 4 * ws_.speed));
        ws_.secondLayoutParams.y = y_;

        if (ws_.windowManager != null && ws_.cursorView != null && ws_.layoutParams != null) {
            ws_.windowManager.updateViewLayout(ws_.cursorView, ws_.layoutParams);
            ws_.sendTouchAtCursor();
        }

        if (ws_.windowManager != null && ws_.secondCursorView != null
                && ws_.secondLayoutParams != null) {
            ws_.windowManager.updateViewLayout(ws_.secondCursorView, ws_.secondLayoutParams);
        }

        if (ws_.service != null && ws_.service.cursorState != null) {
            ws_.service.cursorState.setCurrentX(x_);
            ws_.service.cursorState.setCurrentY(y_);
        }
    }

    /**
     * Wraps a finished removal task so that its owner's exit() can be posted to the UI thread once
     * the views are gone.
     */
    static final class ExitTask implements Runnable {

        private RemoveCursorTask task;

        ExitTask(RemoveCursorTask task) {
            this.task = task;
        }

        /** 在UI线程中执行 */
        @Override
        public final void run() {
            task.owner.exit();
        }
    }

    /**
     * Removes both views under the shared lock, ignoring removeView failures; the view references
     * are cleared either way.
     */
    static final class RemoveCursorTask implements Runnable
    {
        final WindowCursorService owner;

        RemoveCursorTask(
                WindowCursorService owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            synchronized (CursorManager.lock) {
                if (owner.windowManager != null && owner.cursorView != null) {
                    GlobalLog.d("REMOVE CURSOR1: " + owner.cursorView);
                    try {
                        owner.windowManager.removeView(owner.cursorView);
                    } catch (Exception e) {
                    }
                    owner.cursorView = null;
                }

                if (owner.windowManager != null && owner.secondCursorView != null) {
                    GlobalLog.d("REMOVE CURSOR2: " + owner.secondCursorView);
                    try {
                        owner.windowManager.removeView(owner.secondCursorView);
                    } catch (Exception e) {
                    }
                    owner.secondCursorView = null;
                }

                // Queued scroll (0) and hide (255) messages are dropped, since no cursor is left
                // for them to act on.
                owner.handler.removeMessages(0);
                owner.handler.removeMessages(255);

                // With enableDisplayAtPrePos set, the last position becomes the origin, so the
                // next showCursor places the cursor where it was.
                if (owner.layoutParams != null && owner.enableDisplayAtPrePos) {
                    owner.originX = owner.layoutParams.x;
                    owner.originY = owner.layoutParams.y;
                }

                if (owner.service != null && owner.service.isClose() == false) {
                    owner.service.notifyCursorShow(owner.isCursorShow(), owner.mode);
                }

                // When the owner is exiting or the service is closed, exit() is posted to the UI
                // thread after the views have been removed.
                if (owner.service != null && (owner.exiting || owner.service.isClose())) {
                   owner.service.runOnUiThread(new ExitTask(this));
                }

            }
        }
    }

    /** 处理光标移动等消息的handler */
    static final class CursorHandler extends Handler {

        private WindowCursorService cursor;

        CursorHandler(WindowCursorService cursor, Looper looper) {
            super(looper);
            this.cursor = cursor;
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) return;
            // Removing queued messages with the same code first collapses repeats, so several
            // pending scroll messages lead to a single step.
            removeMessages(msg.what);

            // Nothing is handled unless both views exist, which also ends the scroll loop after a
            // removal.
            if (cursor.cursorView == null || cursor.secondCursorView == null) {
                return;
            }

            if (msg.what == 0) { // 光标滚动更新
                // The loop reposts itself every interval ms while the stick is off centre and
                // moveCursor returns true.
                if (cursor.axisX != 0.0f || cursor.axisY != 0.0f) {
                    boolean b = WindowCursorService.moveCursor(cursor, cursor.axisX, cursor.axisY);

                    if (b) {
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
                // arg1 and arg2 carry the offsets, and obj must be a Boolean holding the relative
                // flag.
                WindowCursorService.moveCursorBy(cursor, msg.arg1, msg.arg2, (Boolean) msg.obj);
            }
        }

    }
}
