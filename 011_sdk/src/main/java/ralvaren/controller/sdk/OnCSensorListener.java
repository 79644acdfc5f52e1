package ralvaren.controller.sdk;

/**
 * The device ID is passed alongside the event, which also carries a deviceId.
 */
public interface OnCSensorListener {
    /**
     * 暴露Sensor数据给开发者
     * @param deviceId 提供手柄ID
     * @param event {@link CSensorEvent#TYPE_ACCELEROMETER}
     *              {@link CSensorEvent#TYPE_GYROSCOPE}
     *              {@link CSensorEvent#TYPE_MAGNETIC}{传感器数据事件}
     */
	void onCSensorEvent(int deviceId, CSensorEvent event);
}
