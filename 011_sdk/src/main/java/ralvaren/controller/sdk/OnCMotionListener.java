/*
 * Callback receiving each CMotionEvent; registered through ControllerService.setCMotionListener.
 */
package ralvaren.controller.sdk;

public interface OnCMotionListener {
    public void onCMotionEvent(CMotionEvent event);
}
