/*
 * Callback receiving each CBikeEvent; registered through ControllerService.setCBikeListener.
 */
package ralvaren.controller.sdk;

public interface OnCBikeListener {
	public void onCBikeEvent(CBikeEvent event);
}
