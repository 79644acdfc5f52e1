/*
 * Callback receiving each CGestureEvent; registered through ControllerService.setCGestureListener.
 */
package ralvaren.controller.sdk;

public interface OnCGestureListener {
	public void onCGestureEvent(CGestureEvent event);
}
