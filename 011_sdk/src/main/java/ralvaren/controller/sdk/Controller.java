package ralvaren.controller.sdk;

import android.content.Context;

/**
 * 铭文：获取控制器实例
 */
public class Controller {
    /**
     * Controller服务名
     **/
    public static final String SERVICE_NAME = "ralvaren.controller.service";
    /**
     * Controller SDK Version String
     **/
    public static final String SDK_VERSION_NAME = "3.0.7";
    /**
     * Controller SDK Version Int
     **/
    public static final int SDK_VERSION_INT = 8;

    /**
     * 铭文：获取Controller服务实例
     *
     * @param context context请使用applicationContext
     */
    public static ControllerService getController(Context context) {
        // Each call builds a new ControllerServiceImpl; no instance is shared. ControllerUnity
        // casts the result to IIControllerService.
        return new ControllerServiceImpl(context);
    }
}
