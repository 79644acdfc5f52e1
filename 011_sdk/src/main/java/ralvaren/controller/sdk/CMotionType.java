package ralvaren.controller.sdk;

/**
 * Report modes passed to ControllerService.setMotionType, as its javadoc lists.
 */
public class CMotionType {
	/**
	 * REPORT Motion
	 */
	public static final int REPORT_MOTION = 0;
	/**
	 * REPORT Key
	 */
	public static final int REPORT_KEY = 1;
	/**
	 * REPORT Motion and Touch
	 */
	public static final int REPORT_TOUCH = 2;
}
