/*
 * Callback with two hooks, one for CBrainEvent and one for CBlinkEvent.
 */
package ralvaren.controller.sdk;

public interface OnCBrainListener {
	public void onCBrainEvent(CBrainEvent event);
	public void onCBlinkEvent(CBlinkEvent event);
}
