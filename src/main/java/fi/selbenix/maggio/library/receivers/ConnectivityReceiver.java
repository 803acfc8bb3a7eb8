/*
 * enable and disable switch this receiver component on and off through PackageManager, with
 * DONT_KILL_APP so the running process is left alone. Once enabled, a broadcast arriving with
 * connectivity starts an app config sync and disables the receiver again, so it fires once per
 * enable.
 */
package fi.selbenix.maggio.library.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.util.NetworkUtils;

public class ConnectivityReceiver extends BroadcastReceiver {
    public static void enable(Context context) {
        ComponentName component = new ComponentName(context, ConnectivityReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disable(Context context) {
        ComponentName component = new ComponentName(context, ConnectivityReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast while still offline leaves the receiver enabled for the next one.
        if (NetworkUtils.hasConnectivity(context)) {
            Librarian.syncAppConfig(context, null, null);
            ConnectivityReceiver.disable(context);
        }
    }
}
