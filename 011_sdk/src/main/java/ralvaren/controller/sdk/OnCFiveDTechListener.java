/*
 * Callback receiving each CFiveDTeachEvent; registered through
 * ControllerService.setCFiveDTechListener.
 */
package ralvaren.controller.sdk;

public interface OnCFiveDTechListener {
	public void onCFiveDTechEvent(CFiveDTeachEvent event);
}
