/*
 * Int constants for hand mode: right-hand is 0, left-hand is 1.
 */
package ralvaren.controller.sdk;

public class CHandMode {
	public static final int RIGHT_HAND_MODE = 0; //右手模式
	public static final int LEFT_HAND_MODE = 1; //左手模式
	
}
