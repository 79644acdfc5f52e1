package com.brisato.lib.controller;

/**
 * The cursor a controller moves over the app.
 */
public interface CursorService {
    public boolean isCursorShow();

    /**
     * Shows the cursor with a drawable resource.
     */
    public void createCursor(int resId);

    public void hideCursor();

    /**
     * The drawable used the next time the cursor is shown.
     */
    public void setCursorResource(int resId);

    public void updateScreenMetrics();

    /**
     * The next cursor starts at the centre again.
     */
    public void resetOriginPosition();
}
