/*
 * Callback receiving each CQuatEvent; registered through ControllerService.setCQuatListener.
 */
package ralvaren.controller.sdk;

public interface OnCQuatListener {
	public void onCQuatEvent(CQuatEvent event);
}
