package fi.selbenix.maggio.library;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part, shared by the tests and the start example: grants the manifest's
 * install-time permissions, runs the services the app starts and binds, and idles the main
 * looper. The stand-in server runs in-process.
 */
public final class AppHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static int sStartId;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Call first in each test: fresh server state, granted permissions, bindable services. */
    public static StandInServer start(Class<?>... boundServices) throws Exception {
        sServices.clear();
        StandInServer server = StandInServer.start();
        server.reset();
        String[] permissions = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(permissions);
        for (Class<?> cls : boundServices) {
            Intent intent = new Intent(app(), cls);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app(), cls), service(cls).get().onBind(intent));
        }
        return server;
    }

    /** The one running instance of a service class, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> service(Class<?> cls) {
        ServiceController<T> controller = (ServiceController<T>) sServices.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService((Class<T>) cls).create();
            sServices.put(cls, controller);
        }
        return controller;
    }

    /** The push service's part: tells the app's token service (found by its manifest action) of a new token. */
    public static void refreshPushToken() {
        AppHost.<FirebaseInstanceIdService>pushService("com.google.firebase.INSTANCE_ID_EVENT").onTokenRefresh();
    }

    /** The push service's part: hands a pushed message to the app's messaging service. */
    public static void push(RemoteMessage message) {
        AppHost.<FirebaseMessagingService>pushService("com.google.firebase.MESSAGING_EVENT").onMessageReceived(message);
    }

    private static <T extends Service> T pushService(String action) {
        ResolveInfo info = app().getPackageManager().resolveService(new Intent(action).setPackage(app().getPackageName()), 0);
        return AppHost.<T>service(classOf(new Intent().setClassName(app(), info.serviceInfo.name))).get();
    }

    /** Runs the main looper and every service start the app asked for, until both are quiet. */
    public static void idle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            busy = intent != null;
            if (busy) {
                service(classOf(intent)).withIntent(intent).startCommand(0, ++sStartId);
            }
        }
    }

    /** Idles until the condition holds; background threads and HTTP run meanwhile. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
