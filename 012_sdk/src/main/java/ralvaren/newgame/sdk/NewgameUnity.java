/*
 * Static entry points that forward vibration calls to the shared NewgameManager. init must run
 * first, because the other methods do nothing while manager is null.
 */
package ralvaren.newgame.sdk;

import android.content.Context;

public class NewgameUnity {

     /**
      * Set only by init; each forwarding method checks it for null.
      */
     static NewgameManager manager;

    public static void init(Context context) {
        manager = NewgameManager.getInstance(context);
        manager.init();
    }

    public static void startVibrate(int left, int right) {
        if (manager != null) {
            manager.startVibrate(left, right);
        }
    }

    public static void cancelVibrate() {
        if (manager != null) {
            manager.cancelVibrate();
        }
    }

    public static void destroy() {
        if (manager != null) {
            manager.destroy();
        }
    }
}
