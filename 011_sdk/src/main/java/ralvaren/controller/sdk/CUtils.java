package ralvaren.controller.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Service lookup for the controller SDK.
 */
class CUtils {

    /**
     * Makes the implicit service action explicit: the first service that resolves it (within
     * packageName when that is given) becomes the Intent's component. Null when none resolves.
     */
    static Intent getServiceIntent(Context context, String packageName, String action) {
        Intent intent = new Intent(action);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        ResolveInfo service = services.get(0);
        Intent explicitIntent = new Intent(intent);
        explicitIntent.setComponent(new ComponentName(service.serviceInfo.packageName,
                service.serviceInfo.name));
        return explicitIntent;
    }
}
