package com.brisato.lib.controller;

final class WindowCursorService$3$1 implements Runnable {

    private WindowCursorService$3 task;

    WindowCursorService$3$1(WindowCursorService$3 task2) {
        task = task2;
    }

    /** 在UI线程中执行 */
    @Override
    public final void run() {
        // Posted through runOnUiThread, so exit() runs on the UI thread.
        task.owner.exit();
    }
}
