package fi.selbenix.maggio.library;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import playstore.StandInStore;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part, shared by the tests and the start example: grants the manifest's
 * install-time permissions, runs the services the app starts and binds, and idles the main
 * looper. The stand-in server runs in-process, and the stand-in Play Store's billing service is
 * bound as com.android.vending's.
 */
public final class AppHost {
    /**
     * One controller per service class, cleared at each start so a test never reuses an earlier
     * test's instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final Set<Intent.FilterComparison> sBinds = new HashSet<>();
    /**
     * Keeps growing across tests, so every start the services get has a new start id.
     */
    private static int sStartId;
    private static StandInStore sStore;

    /**
     * Android's content service also tells the observers of a changed URI's descendants (a sync's
     * change to all issues reaches each loader's narrower URI); Robolectric tells only those of
     * the URI and its ancestors, so this passes each change on to the rest.
     */
    private static final ContentObserver DESCENDANTS_NOTIFIER = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                Field entries = ShadowContentResolver.class.getDeclaredField("contentObservers");
                entries.setAccessible(true);
                for (Object entry : (List<?>) entries.get(null)) {
                    Uri observed = (Uri) field(entry, "uri");
                    // Requiring path + "/" leaves out the URI itself, which Robolectric already
                    // notifies. It also leaves out siblings that only share a prefix, such as
                    // /issues2 for /issues.
                    if (uri.getAuthority().equals(observed.getAuthority()) && observed.getPath().startsWith(uri.getPath() + "/")) {
                        ((ContentObserver) field(entry, "observer")).dispatchChange(false, uri);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private Object field(Object entry, String name) throws ReflectiveOperationException {
            Field field = entry.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(entry);
        }
    };

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Call first in each test: fresh server state, granted permissions, bindable services and store. */
    public static StandInServer start(Class<?>... boundServices) throws Exception {
        // Cleared before binding below, so the bound services are new instances made for this
        // test.
        sServices.clear();
        StandInServer server = StandInServer.start();
        server.reset();
        String[] permissions = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every permission the manifest requests is granted, as for install-time permissions.
        shadowOf(app()).grantPermissions(permissions);
        for (ProviderInfo provider : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Registered on each provider's root with notifyForDescendants, so every change under
            // an authority reaches the notifier.
            app().getContentResolver().registerContentObserver(
                    Uri.parse("content://" + provider.authority), true, DESCENDANTS_NOTIFIER);
        }
        sBinds.clear();
        for (Class<?> cls : boundServices) {
            Intent intent = new Intent(app(), cls);
            sBinds.add(new Intent.FilterComparison(intent));
            // Each listed service is created and its onBind called once here. Every later bind
            // gets that same binder, with no new onBind.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app(), cls), service(cls).get().onBind(intent));
        }
        sStore = new StandInStore(app(), server);
        // The billing bind is matched by action and package, as the app sends it.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StandInStore.BIND).setPackage(StandInStore.PACKAGE),
                new ComponentName(StandInStore.PACKAGE, StandInStore.class.getName()), sStore);
        return server;
    }

    /** Plays the Play Store's buy screen that the activity opened: the store's answer comes back as its result. */
    public static void finishBuyScreen(Activity activity) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Instrumentation.ActivityResult result = sStore.buyScreenResult(buy);
        shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
    }

    /** The one running instance of a service class, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> service(Class<?> cls) {
        ServiceController<T> controller = (ServiceController<T>) sServices.get(cls);
        if (controller == null) {
            // Only created: starts come from idle() as the app asks for them.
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
        // Found by the manifest action. info is null, failing here, if no service of the app
        // declares it.
        return AppHost.<T>service(classOf(new Intent().setClassName(app(), info.serviceInfo.name))).get();
    }

    /** Runs the main looper and every service start the app asked for, until both are quiet. */
    public static void idle() {
        boolean busy = true;
        // Repeated because a service start can post to the looper, and the looper can ask for more
        // starts. It ends only when a pass finds no pending start.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            busy = intent != null;
            // Robolectric records binds as starts too; a bind (to a service start registered, or to
            // the Play Store's billing) is no start.
            if (busy && intent.getComponent() != null && !sBinds.contains(new Intent.FilterComparison(intent))) {
                service(classOf(intent)).withIntent(intent).startCommand(0, ++sStartId);
            }
        }
    }

    /**
     * Idles until the condition holds; background threads and HTTP run meanwhile, and the main
     * looper's clock moves with the real one so delayed messages (Picasso's results) come due.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Twenty seconds, measured on the real clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // A real sleep lets background threads and HTTP progress. The looper's clock is then
            // moved on by the same 20 ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until the activity has started another one, then starts that one as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        // peek leaves the intent queued; the get below takes it off.
        waitFor("an activity started from " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // setup() runs create, start and resume, so the new activity is in front.
        return (T) Robolectric.buildActivity((Class<T>) classOf(intent), intent).setup().get();
    }

    /** Hands a finished activity's result to the activity that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** The web engine's part, which Robolectric's web view lacks: the page last given to the view has loaded. */
    public static void pageLoaded(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // Calls the client's onPageFinished directly. It fails if the view has no WebViewClient
        // set.
        shadowOf(view).getWebViewClient().onPageFinished(view, url != null ? url : "data:text/html,");
    }

    /** An app installed on the device whose activity takes the intents of the filter (a browser, a calendar). */
    public static void installApp(String packageName, IntentFilter filter) throws Exception {
        ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
        // IfNotPresent keeps a second install of the same package from adding the activity twice.
        // The filter is still added on every call.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // The class named by the intent's component. An unknown class fails the test with
            // IllegalStateException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
