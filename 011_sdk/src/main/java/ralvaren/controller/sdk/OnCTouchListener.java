/*
 * Callback receiving each CTouchEvent; registered through ControllerService.setCTouchListener.
 */
package ralvaren.controller.sdk;

public interface OnCTouchListener {
	public void onCTouchEvent(CTouchEvent event);
}
