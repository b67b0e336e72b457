/*
 * Starts or stops DaemonService in response to two app-defined broadcast actions, and only logs
 * any other action.
 */
package com.quanerix.mywine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

    public static final String APP_BOOT_UP_ACTION = "mywine.intent.action.BOOT_UP_ACTION";
    public static final String APP_EXIT_ACTION = "mywine.intent.action.EXIT_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.println("APPBootUpReceiver:" + intent.getAction());
        // The boot-up action starts the service and the exit action stops it. Both build an
        // explicit intent for the same service class.
        if (intent.getAction().equals(APP_BOOT_UP_ACTION)) {
            Utility.println("BootUpReceiver:APP_BOOT_UP_ACTION");
            Intent serviceIntent = new Intent(context, DaemonService.class);
            context.startService(serviceIntent);
        } else if (intent.getAction().equals(APP_EXIT_ACTION)) {
            Intent serviceIntent = new Intent(context, DaemonService.class);
            context.stopService(serviceIntent);
        }
    }
}
