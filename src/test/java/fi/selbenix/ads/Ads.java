package fi.selbenix.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.LibraryClient;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the ads tests share: the app's start up to its AdManager, an issue downloaded and read as
 * the library screen does it, the web views the SDK keeps to itself, the ads analytics database,
 * and a browser installed on the device.
 */
final class Ads {
    private static LibraryClient.DownloadCallbacks sDownloadCallbacks;

    private Ads() {
    }

    /** The app gets its config from the stand-in and builds its AdManager, as at every start. */
    static AdManager start() throws Exception {
        final LibraryApplication app = (LibraryApplication) AppHost.app();
        sync(true, 2);
        AppHost.waitFor("config received", app::isAppConfigReceived);
        return app.getAdManager();
    }

    /** A sync of the config (and with it the issues) or of the issues, until its results have come. */
    static void sync(boolean config, int results) throws Exception {
        final List<Integer> received = new ArrayList<>();
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                received.add(resultCode);
            }
        };
        if (config) {
            Librarian.syncAppConfig(AppHost.app(), receiver, Bundle.EMPTY);
        } else {
            Librarian.syncIssues(AppHost.app(), receiver, Bundle.EMPTY);
        }
        AppHost.waitFor("synced", () -> received.size() == results);
    }

    /** Downloads the issue as the library screen does and returns the intent that opens it. */
    static Intent download(String guid) throws Exception {
        List<Intent> ready = startDownload(guid);
        AppHost.waitFor("issue ready", () -> !ready.isEmpty());
        return ready.get(0);
    }

    /** Starts the download as the library screen does; the intent that opens the issue comes in the list. */
    static List<Intent> startDownload(String guid) {
        final List<Intent> ready = new ArrayList<>();
        LibraryClient client = new LibraryClient(AppHost.app(), new LibraryClient.ConnectionCallbacksSupport());
        client.connect();
        // The client holds its callbacks weakly, as a screen would hold them.
        sDownloadCallbacks = new LibraryClient.DownloadCallbacks() {
            @Override
            public void onIssueReady(Uri issueUri, Intent intent) {
                ready.add(intent);
            }
        };
        client.downloadIssue(RemoteIssues.buildRemoteIssueUri(guid), sDownloadCallbacks);
        return ready;
    }

    /** The reading screen of the issue, moved to the page. */
    static IssueReadingActivity read(Intent issue, int page) {
        IssueReadingActivity activity = Robolectric.buildActivity(IssueReadingActivity.class, issue).setup().get();
        AppHost.idle();
        turnTo(activity, page);
        return activity;
    }

    /** Moves the reading screen to the page, as a tap in the grid does. */
    static void turnTo(IssueReadingActivity activity, int page) {
        IssueViewModel issue = Maggio.getInstance().getPresentationInfo(activity.getIntent()
                .getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).getIssue();
        ((PagesFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_pages"))
                .setCurrentPage(issue.getPage(page), AnalyticsListener.GESTURE_TAP);
        AppHost.idle();
    }

    /** Whether the colours are the same but for the rounding of a 16-bit or JPEG image. */
    static boolean near(int expected, int colour) {
        return Math.abs(Color.red(expected) - Color.red(colour)) < 12 && Math.abs(Color.green(expected) - Color.green(colour)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(colour)) < 12;
    }

    /** The colour in the middle of the screen, as drawn. */
    static int middle(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        return shot.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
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

    /** "name parameters" of each stored event of an ad. */
    static List<String> adEvents() {
        return query("SELECT NAME || ' ' || PARAMETERS FROM EVENTS WHERE PARAMETERS LIKE '%\"adIdentifier\"%' ORDER BY _id");
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
