package fi.selbenix.ads;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the ads tests share: the app's start up to its AdManager, an issue read as the grid moves
 * the reading screen, the web views the SDK keeps to itself, the ads analytics database, and a
 * browser installed on the device.
 */
final class Ads {
    private Ads() {
    }

    /** The app gets its config from the stand-in and builds its AdManager, as at every start. */
    static AdManager start() throws Exception {
        // syncConfig returns only once the app reports its config received, so the AdManager read
        // next is the one built from that config.
        App.syncConfig();
        return ((LibraryApplication) AppHost.app()).getAdManager();
    }

    /** The reading screen of the issue, moved to the page. */
    static IssueReadingActivity read(Intent issue, int page) {
        // setup() runs create, start and resume. The idle then runs the posts and service starts
        // they queued before the page is turned.
        IssueReadingActivity activity = Robolectric.buildActivity(IssueReadingActivity.class, issue).setup().get();
        AppHost.idle();
        turnTo(activity, page);
        return activity;
    }

    /** Moves the reading screen to the page, as a tap in the grid does. */
    static void turnTo(IssueReadingActivity activity, int page) {
        // The issue is looked up by the presentation identifier in the activity's own intent, so
        // this works only on an activity that read() built from an issue intent.
        IssueViewModel issue = Maggio.getInstance().getPresentationInfo(activity.getIntent()
                .getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).getIssue();
        ((PagesFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_pages"))
                .setCurrentPage(issue.getPage(page), AnalyticsListener.GESTURE_TAP);
        // Idled here so the page change and what it sets off, such as showing an ad, have happened
        // before the caller checks the screen.
        AppHost.idle();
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
        // Private SDK field names, read by reflection. A renamed field fails here with
        // NoSuchFieldException.
        return (WebView) field(field(field(adManager, "mSlotAdManager"), "mSlotAdSelector"), "mWebView");
    }

    static WebViewJavascriptInterface bridge(WebView view, String name) {
        return (WebViewJavascriptInterface) shadowOf(view).getJavascriptInterface(name);
    }

    /** The first column of the rows of the ads analytics database; none while it is being made again. */
    static List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        try {
            // Opened read-only and closed on every call, so each call sees the file as it is now,
            // even after it has been deleted and made again.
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
        // In SQLite, concatenating with NULL gives NULL, so IFNULL turns an event without
        // parameters into "name " instead of a null row.
        return query("SELECT NAME || ' ' || IFNULL(PARAMETERS, '') FROM EVENTS ORDER BY _id");
    }

    /** "name parameters" of each stored event of an ad. */
    static List<String> adEvents() {
        // The quotes are part of the pattern, so only events whose parameters JSON has an
        // adIdentifier key match. Rows with NULL parameters never match.
        return query("SELECT NAME || ' ' || PARAMETERS FROM EVENTS WHERE PARAMETERS LIKE '%\"adIdentifier\"%' ORDER BY _id");
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
