/*
 * Callback reporting a single boolean result; registered through
 * ControllerService.setCServiceListener.
 */
package ralvaren.controller.sdk;

public interface OnCServiceListener {
	public void onCServiceResult(boolean isDimissed);
}
