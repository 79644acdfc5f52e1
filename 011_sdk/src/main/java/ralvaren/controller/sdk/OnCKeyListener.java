/*
 * Callback with key-down and key-up hooks, each passing the key code and a CKeyEvent.
 */
package ralvaren.controller.sdk;

public interface OnCKeyListener {
	public void onCKeyDown(int keyCode, CKeyEvent event);

	public void onCKeyUp(int keyCode, CKeyEvent event);
}
