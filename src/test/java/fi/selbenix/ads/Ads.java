package fi.selbenix.ads;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the ads tests share: the app's start up to its AdManager, the web views the SDK keeps to
 * itself, the ads analytics database, and a browser installed on the device.
 */
final class Ads {
    private Ads() {
    }

    /** The app gets its config from the stand-in and builds its AdManager, as at every start. */
    static AdManager start() throws Exception {
        final List<Integer> results = new ArrayList<>();
        Librarian.syncAppConfig(AppHost.app(), new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        }, Bundle.EMPTY);
        final LibraryApplication app = (LibraryApplication) AppHost.app();
        AppHost.waitFor("config synced", () -> results.size() == 2 && app.isAppConfigReceived());
        return app.getAdManager();
    }

    static void installBrowser() throws Exception {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        AppHost.installApp("com.example.browser", browser);
    }

    /** The hidden web view where the SDK runs the ad selector. */
    static WebView selectorView(AdManager adManager) throws Exception {
        return (WebView) field(field(field(adManager, "mSlotAdManager"), "mSlotAdSelector"), "mWebView");
    }

    static WebViewJavascriptInterface bridge(WebView view, String name) {
        return (WebViewJavascriptInterface) shadowOf(view).getJavascriptInterface(name);
    }

    /** The first view of the class under the view, or null. */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first column of the rows of the ads analytics database; none while it is being made again. */
    static List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath(
                    "standin-richie-app.richie-events.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = db.rawQuery(sql, null)) {
                while (c.moveToNext()) {
                    rows.add(c.getString(0));
                }
            } finally {
                db.close();
            }
        } catch (SQLiteException e) {
            // deleted after a 401
        }
        return rows;
    }

    /** "name parameters" of each stored event. */
    static List<String> storedEvents() {
        return query("SELECT NAME || ' ' || IFNULL(PARAMETERS, '') FROM EVENTS ORDER BY _id");
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
