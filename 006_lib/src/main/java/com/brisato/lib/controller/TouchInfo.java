package com.brisato.lib.controller;

/**
 * One key entry of a touch map: the controller key it serves (its id; -1 and -2 are the left and
 * right stick), the touch position as screen ratios and the stick settings. A key whose attach
 * code is -1 or -2 is special: it toggles the hold of that stick instead of touching.
 */
public final class TouchInfo {
    private int controllerKey;
    private int type;
    private float touchX;
    private float touchY;
    private float radius;
    private int focus;
    private String field;
    private int flag;
    private int brisatoKeycode = -1;
    private int googleKeycode = -1;
    private int attachKeycode = 0;
    /** stick deflection from which the fast step is used; 0 always uses it */
    private float speedPoint = 0;
    private int stickMoveStep = 20;
    private int stickMoveSen = 10;
    private int stickMoveStepSlow = 10;
    private int stickMoveSenSlow = 10;
    private int pointerId = -1;
    private boolean highSpeed = true;

    public int getId() {
        return controllerKey;
    }

    public void setControllerKey(int controllerKey) {
        this.controllerKey = controllerKey;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getRatioX() {
        return touchX;
    }

    public void setTouchX(float touchX) {
        this.touchX = touchX;
    }

    public float getRatioY() {
        return touchY;
    }

    public void setTouchY(float touchY) {
        this.touchY = touchY;
    }

    /**
     * Radius as a ratio of the screen width.
     */
    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * A focused stick presses again where it was last let go.
     */
    public boolean isCentered() {
        return focus != 0;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setBrisatoKeycode(int brisatoKeycode) {
        this.brisatoKeycode = brisatoKeycode;
    }

    public void setGoogleKeycode(int googleKeycode) {
        this.googleKeycode = googleKeycode;
    }

    public void setAttachKeycode(int attachKeycode) {
        this.attachKeycode = attachKeycode;
    }

    public boolean isSpecial() {
        return attachKeycode == -1 || attachKeycode == -2;
    }

    public int getSpecialType() {
        return attachKeycode;
    }

    public float getSpeedThreshold() {
        return speedPoint;
    }

    public void setSpeedPoint(float speedPoint) {
        this.speedPoint = speedPoint;
    }

    /**
     * Pixels per unit of stick deflection at high speed.
     */
    public float getHighOffset() {
        return stickMoveStep;
    }

    public float getLowOffset() {
        return stickMoveStepSlow;
    }

    public void setStickMoveStep(int stickMoveStep) {
        this.stickMoveStep = stickMoveStep;
    }

    public void setStickMoveSen(int stickMoveSen) {
        this.stickMoveSen = stickMoveSen;
    }

    public void setStickMoveStepSlow(int stickMoveStepSlow) {
        this.stickMoveStepSlow = stickMoveStepSlow;
    }

    public void setStickMoveSenSlow(int stickMoveSenSlow) {
        this.stickMoveSenSlow = stickMoveSenSlow;
    }

    public void onHighSpeed() {
        highSpeed = true;
    }

    public void onLowSpeed() {
        highSpeed = false;
    }

    public void setPointerId(int pointerId) {
        this.pointerId = pointerId;
    }

    @Override
    public String toString() {
        return "TouchInfo [key=" + controllerKey + ", type=" + type + ", x=" + touchX + ", y=" + touchY
                + ", radius=" + radius + ", focus=" + focus + ", field=" + field + ", flag=" + flag
                + ", brisatoKey=" + brisatoKeycode + ", googleKey=" + googleKeycode + ", attachKey="
                + attachKeycode + ", speedPoint=" + speedPoint + ", step=" + stickMoveStep + "/"
                + stickMoveStepSlow + ", sen=" + stickMoveSen + "/" + stickMoveSenSlow
                + ", pointer=" + pointerId + ", highSpeed=" + highSpeed + "]";
    }
}
