/*
 * Looks up the running services by class name and sends a start Intent only when no match is
 * found.
 */
package cn.dalbenor.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class ServiceHelper {

    /**
     * Starts the service unless the system lists it as running.
     */
    public static void ensureServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole running-service list; the first entry whose class
        // name matches returns before anything is started.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName()))
                return;
        }
        context.startService(new Intent(context, serviceClass));
    }
}
