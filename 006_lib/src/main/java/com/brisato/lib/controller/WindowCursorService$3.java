package com.brisato.lib.controller;

final class WindowCursorService$3 implements Runnable
{
    final WindowCursorService owner;

    WindowCursorService$3(
            WindowCursorService windowwindowcursor) {
        owner = windowwindowcursor;
    }

    @Override
    public final void run() {
        // Holding the lock keeps showCursor from adding views while they are being removed.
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

            // Stops pending scroll and hide messages, since there is no cursor left to act on.
            owner.handler.removeMessages(0);
            owner.handler.removeMessages(255);

            // Saving the position makes the next showCursor place the cursor here instead of
            // centring it.
            if (owner.layoutParams != null && owner.enableDisplayAtPrePos) {
                owner.originX = owner.layoutParams.x;
                owner.originY = owner.layoutParams.y;
            }

            if (owner.service != null && owner.service.isClose() == false) {
                owner.service.notifyCursorShow(owner.isCursorShow(), owner.mode);
            }

            // When exiting or when the service is closed, the owner's exit() is run on the UI
            // thread once the views are gone.
            if (owner.service != null && (owner.exiting || owner.service.isClose())) {
               owner.service.runOnUiThread(new WindowCursorService$3$1(this));
            }

        }
    }
}
