/*
 * Launches the library screen through App and AppHost against a StandInServer and reads what it
 * shows through the Screen helpers. Those helpers open pager tabs, collect visible texts, and
 * click, tap or wait for labels. The tests cover the tab titles and contents from the default
 * config, and leaving the launch screen before the config arrives. They also cover opening a
 * headline in the article pager, and downloading, opening and deleting an issue in My library. The
 * remaining tests cover a config alert shown once per identifier, and a changed config that breaks
 * the news feed, turns off sign-in and purchases, and removes the free issue. Each test starts and
 * configures its own server before launching.
 */
package fi.selbenix.maggio.library.ui;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.Screen;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.news.NewsArticleActivity;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library screen from the app's start against the stand-in server: its tabs, the news
 * article reader, issue taps, deleting in My library, the config's alert and the error paths.
 */
@RunWith(AppTestRunner.class)
public class LibraryScreenTest {
    /**
     * The empty text of My library's "On device" list. The delete test also waits for it.
     */
    private static final String DEVICE_EMPTY = "There are no issues on this device. Issues you can download are listed under In the cloud.";
    /**
     * The empty text of the "In the cloud" list, shown when no issue is available there.
     */
    private static final String CLOUD_EMPTY = "There are no issues in the cloud.";

    @Test
    public void startShowsEachTabFromTheServersData() throws Exception {
        AppHost.start(IssueDownloadService.class);
        LibraryActivity library = App.launch();
        ViewPager pager = library.findViewById(R.id.m_library_pager);
        // Collects every tab title from the pager adapter, in order, so they can be compared as
        // one string.
        String[] titles = new String[pager.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(pager.getAdapter().getPageTitle(i));
        }
        assertEquals("[Latest, Weekly, News, About, My library, Settings]", Arrays.toString(titles));
        assertEquals("Maggio", library.getSupportActionBar().getTitle().toString());

        // Latest: the newest main issue, the supplements row and the feed's headlines.
        View latest = Screen.page(library, 0, "Weekly News 5/2024");
        // The flattened texts list the main issue, the supplements row, and each news headline
        // followed by its formatted time.
        assertEquals("[Sample 2/2024, Supplements, Weekly 5/2024, News, Sample issue 1/2024 is out, Jan 30, 2024, 10:00 AM, "
                + "Subscribers get the February issue, Feb 28, 2024, 9:30 AM, Weekly News 5/2024, May 3, 2024, 8:00 AM]",
                Screen.texts(latest).toString());

        // Single product: the newest issue as a card, signed out: sign-in and purchase buttons.
        View weekly = Screen.page(library, 1, "Purchase options");
        assertEquals("[Weekly 5/2024, Weekly News of early May, for subscribers., Sign in, Purchase options]",
                Screen.texts(weekly).toString());
        assertEquals(View.GONE, weekly.findViewById(R.id.m_name).getVisibility());

        View news = Screen.page(library, 2, "A short read for the week.");
        assertTrue(Screen.texts(news).containsAll(Arrays.asList("Sample issue 1/2024 is out", "Subscribers get the February issue", "Weekly News 5/2024")));

        View about = Screen.page(library, 3);
        // The About tab's WebView loads the page under the server's base URL.
        assertEquals(StandInServer.BASE_URL + "/web/about.html", shadowOf(Screen.first(about, WebView.class)).getLastLoadedUrl());

        // My library: nothing on the device; the free issue, the only one with keys, in the cloud.
        View myLibrary = Screen.page(library, 4, DEVICE_EMPTY);
        // Switching to the cloud list fills it asynchronously, so the test waits for the issue's
        // label before reading the texts.
        Screen.click(myLibrary, "In the cloud");
        Screen.waitFor(myLibrary, "Sample 1/2024");
        assertEquals("[On device, In the cloud, Sample 1/2024]", Screen.texts(myLibrary).toString());

        View settings = Screen.page(library, 5, "Restore purchases");
        assertEquals("[Purchases, Restore purchases, Account, Sign in, Version 1.0 (1.62.60)]", Screen.texts(settings).toString());
    }

    @Test
    public void launchScreenLeftBeforeTheConfigOpensNothing() throws Exception {
        AppHost.start(IssueDownloadService.class);
        // setup() takes the activity through create, start and resume. It is then paused, stopped
        // and destroyed before the config can arrive.
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        launch.pause().stop().destroy();
        // Once the config has been received, the destroyed launch screen must still not have
        // started any activity.
        AppHost.waitFor("config received", () -> ((LibraryApplication) AppHost.app()).isAppConfigReceived());
        assertNull(shadowOf(launch.get()).getNextStartedActivity());
    }

    @Test
    public void headlineOpensTheArticlePager() throws Exception {
        AppHost.start(IssueDownloadService.class);
        LibraryActivity library = App.launch();
        // Taps the second headline, so the article activity receives position 1.
        Screen.click(Screen.page(library, 0, "Subscribers get the February issue"), "Subscribers get the February issue");
        NewsArticleActivity article = AppHost.follow(library);

        assertEquals(1, article.getIntent().getIntExtra("position", -1));
        ViewPager pager = Screen.first(article.getWindow().getDecorView(), ViewPager.class);
        assertEquals(1, pager.getCurrentItem());
        // With the second of three articles current, the pager holds all three pages.
        assertEquals(3, pager.getChildCount());
        // Paging to the last article leaves the first one's web view out of the pager.
        pager.setCurrentItem(2, false);
        AppHost.idle();
        assertEquals(2, pager.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void issueTapsThenDeleteInMyLibrary() throws Exception {
        StandInServer server = AppHost.start(IssueDownloadService.class);
        LibraryActivity library = App.launch();
        // A subscriber: Sample 2/2024 stays in the cloud when Sample 1/2024 goes to the device.
        LoginViewServiceHelper.performAuthentication("alice@example.com", "alice-pass", UserProfile.newInstance(library));
        // Syncs the issues again, so the keys from the sign-in reach the rows before the cloud
        // list is shown.
        App.syncIssues();

        // With keys: downloaded, then the reading screen opens.
        View myLibrary = Screen.page(library, 4, DEVICE_EMPTY);
        Screen.click(myLibrary, "In the cloud");
        Screen.waitFor(myLibrary, "Sample 1/2024");
        GridView grid = myLibrary.findViewById(R.id.m_grid);
        // Clicks the cell at position 1. The archive request checked below is for SAMPLE-2024-01,
        // so that cell holds Sample 1/2024.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        // The download and processing finish in the background, so the test polls until an
        // activity has been started.
        AppHost.waitFor("the reading screen", () -> shadowOf(library).peekNextStartedActivity() != null);
        assertEquals("fi.selbenix.maggio.reader.IssueReadingActivity", shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        // Exactly one archive request was made, and the issue directory keyed by id "101" now
        // exists.
        assertEquals(1, server.requests("/issues/SAMPLE-2024-01/archive").size());
        File folder = Librarian.getIssueDownloadDir(library, "101");
        assertTrue(folder.exists());

        // On the device now, titled, in the cell whose title the download's start hid in the cloud.
        Screen.click(myLibrary, "On device");
        Screen.waitFor(myLibrary, "Sample 1/2024");
        // A new library screen's first cell, bound with the cover in Picasso's cache, is laid out wide.
        GridView cells = Screen.page(App.launch(), 4, "Sample 1/2024").findViewById(R.id.m_grid);
        // Polls until the cell has a width, since layout happens after binding.
        AppHost.waitFor("the cell laid out wide", () -> cells.getChildAt(0).getWidth() > 0);

        // Selected and deleted, its files go and it is back in the cloud.
        grid.getChildAt(0).performLongClick();
        AppHost.idle();
        Screen.tap(Screen.described(library.getWindow().getDecorView(), "Delete"));
        Screen.waitFor(myLibrary, DEVICE_EMPTY);
        // The folder is removed asynchronously, so it is polled separately from the empty-state
        // text.
        AppHost.waitFor("the folder deleted", () -> !folder.exists());
        Screen.click(myLibrary, "In the cloud");
        Screen.waitFor(myLibrary, "Sample 1/2024");

        // A failed download: the service's message shows.
        server.failRequests("/issues/SAMPLE-2024-01/archive", 500);
        // The same cloud cell is tapped again, but the archive now fails with 500, and the toast
        // carries the service's message.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        AppHost.waitFor("the error message", () -> "The issue could not be opened. ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void configAlertShownOnce() throws Exception {
        StandInServer server = AppHost.start(IssueDownloadService.class);
        LibraryActivity library = App.launch();
        // The alert has identifier "offer-1" and nag type "once". It has two buttons: a plain
        // "Later" and one that carries an action URL.
        Map<String, Object> alert = new HashMap<>();
        alert.put("identifier", "offer-1");
        alert.put("title", "Subscribe for less");
        alert.put("nag_type", "once");
        Map<String, Object> offer = new HashMap<>();
        offer.put("title", "See the offer");
        offer.put("actionURL", "https://example.com/offer");
        alert.put("buttons", Arrays.asList(Collections.singletonMap("title", "Later"), offer));
        server.setConfigValue("alert", alert);
        // The issues were synced at the start, so only the config syncs now.
        List<Integer> results = App.startSync(true);
        // Polls until exactly one sync result has arrived.
        AppHost.waitFor("the config synced", () -> results.size() == 1);

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Subscribe for less", shadowOf(shown).getTitle().toString());
        // The buttons appear as list items in config order. Clicking item 1 starts an activity
        // whose data is that button's action URL.
        assertEquals("[Later, See the offer]", Arrays.toString(shadowOf(shown).getItems()));
        shadowOf(shown).clickOnItem(1);
        assertEquals("https://example.com/offer", shadowOf(library).getNextStartedActivity().getDataString());

        // The next config with the same alert identifier shows nothing.
        alert.put("title", "Subscribe for even less");
        // Only the title has changed. The identifier is still "offer-1".
        server.setConfigValue("alert", alert);
        List<Integer> again = App.startSync(true);
        AppHost.waitFor("the config synced again", () -> again.size() == 1);
        // The same dialog instance is still the latest, so no new alert was created.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void feedFailureEmptyLibraryAndNoAccess() throws Exception {
        StandInServer server = AppHost.start(IssueDownloadService.class);
        // Replaces the tabs with three. The news tab points at /news/missing.json, which the test
        // expects to fail. The weekly tab is the single product. The latest tab lists "coming"
        // before "sample" as main tags and has no secondary tags.
        Map<String, Object> newsTab = new HashMap<>();
        newsTab.put("name", "News");
        newsTab.put("news_feed_config", Collections.singletonMap("url", StandInServer.BASE_URL + "/news/missing.json"));
        Map<String, Object> weeklyTab = new HashMap<>();
        weeklyTab.put("name", "Weekly");
        weeklyTab.put("product_tag", "weekly");
        Map<String, Object> latestTab = new HashMap<>();
        latestTab.put("name", "Latest");
        latestTab.put("main_product_tags", Arrays.asList("coming", "sample"));
        latestTab.put("secondary_product_tags", Collections.emptyList());
        server.setConfigValue("tabs_configuration", Arrays.asList(newsTab, weeklyTab, latestTab));
        // Sign-in and in-app purchases are both switched off, and the free issue is removed before
        // launch.
        server.setConfigValue("is_user_login_enabled", false);
        server.setConfigValue("is_iap_enabled", false);
        server.removeIssue("SAMPLE-2024-01");
        // Launches only after every config change, so the first sync sees all of them.
        LibraryActivity library = App.launch();

        // The tabs follow the new order: News at 0, Weekly at 1, Latest at 2 and My library at 3.
        // The failed feed shows its message in place of the list.
        View news = Screen.page(library, 0, "The news could not be loaded.");
        assertFalse(news.findViewById(R.id.m_news_list).isShown());

        // Locked, no sign-in, no purchases: a tap on the cover shows the no-access dialog.
        Screen.tap(Screen.page(library, 1, "Weekly 5/2024").findViewById(R.id.m_image));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No access", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A product with no issues yet leaves no gap in the latest issues.
        assertEquals("[Sample 2/2024]", Screen.texts(Screen.page(library, 2, "Sample 2/2024")).toString());

        View myLibrary = Screen.page(library, 3, DEVICE_EMPTY);
        Screen.click(myLibrary, "In the cloud");
        // With the free issue gone and no sign-in, no issue has keys, so the cloud list is empty
        // as well.
        Screen.waitFor(myLibrary, CLOUD_EMPTY);
    }
}
