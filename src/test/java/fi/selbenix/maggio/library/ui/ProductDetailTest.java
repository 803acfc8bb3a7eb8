/*
 * Drives the purchase screen through the AppHost and Screen helpers against a StandInServer. setUp
 * opens the screen and then clears the recorded requests, so each test sees only the requests it
 * caused. Tests tap buttons by their exact labels and end the buy screen through AppHost. They
 * then check the visible texts, whether the activity is finishing, the keys read with key(), and
 * the bodies the server recorded for /issues.json.
 */
package fi.selbenix.maggio.library.ui;

import android.content.ServiceConnection;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import fi.selbenix.maggio.library.App;
import fi.selbenix.maggio.library.AppHost;
import fi.selbenix.maggio.library.AppTestRunner;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.Screen;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import standin.StandInServer;

import static fi.selbenix.maggio.library.IssueRows.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchase screen of a paid issue over the stand-in Play Store: products and prices, a buy that the user pays
 * or cancels, and restore; receipts reach the server with the issues sync, which brings the keys.
 */
@RunWith(AppTestRunner.class)
public class ProductDetailTest {
    /**
     * Started in setUp; it records the app's requests and holds the purchases that pay() adds,
     * which StandInStore answers from.
     */
    private StandInServer mServer;
    private LibraryActivity mLibrary;
    /**
     * The screen that the library tap opens; buttons(), tap() and text() all read its views.
     */
    private ProductDetailActivity mActivity;

    /** From the app's start, signed out: the paid issue tapped on the Latest tab opens its purchase screen. */
    @Before
    public void setUp() throws Exception {
        mServer = AppHost.start(IssueDownloadService.class);
        mLibrary = App.launch();
        Screen.click(Screen.page(mLibrary, 0, "Sample 2/2024"), "Sample 2/2024");
        // Comes after the click, which is what starts the purchase screen.
        mActivity = AppHost.follow(mLibrary);
        // The button list starts empty, so reading it before this wait could see a half-built
        // screen.
        AppHost.waitFor("buttons", () -> buttons().size() > 0);
        // Drops the requests made while the screen opened, so requests("/issues.json") holds only
        // what a test causes; the cancel test relies on it being empty.
        mServer.clearRequests();
    }

    private List<String> buttons() {
        // Child texts of the button container in order, compared as one string in the first test.
        return Screen.texts(mActivity.findViewById(R.id.m_detail_buttons));
    }

    private void tap(String title) {
        Screen.click(mActivity.findViewById(R.id.m_detail_buttons), title);
    }

    private String text(int id) {
        TextView view = (TextView) mActivity.findViewById(id);
        // A hidden view reads as null, so assertNull(text(...)) means "not visible" even if the
        // view still holds text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void buy() throws Exception {
        tap("Buy for €2.99");
        // Waits until the activity has asked for an IntentSender, so finishBuyScreen has a buy
        // request to answer.
        AppHost.waitFor("buy screen", () -> shadowOf(mActivity).getLastIntentSenderRequest() != null);
    }

    @Test
    public void showsTheProductsAndAPaidPurchaseSendsTheReceiptAndGetsTheKeys() throws Exception {
        ImageView cover = (ImageView) mActivity.findViewById(R.id.m_detail_cover);
        AppHost.waitFor("the cover", () -> cover.getDrawable() != null);
        assertEquals("Sample Magazine Sample 2/2024", text(R.id.m_detail_title));
        assertEquals("The February issue, for subscribers.", text(R.id.m_detail_description));
        assertEquals("Buy this issue or subscribe to Sample Magazine.", text(R.id.m_detail_purchases_description));
        assertEquals("[Sign in, Restore purchases, Buy for €2.99, Subscribe: Sample Magazine monthly for €4.99]",
                buttons().toString());
        assertEquals(View.GONE, mActivity.findViewById(R.id.m_detail_progress).getVisibility());
        assertNull(text(R.id.m_detail_error));

        buy();
        // Must come before finishBuyScreen: StandInStore.buyScreenResult returns the purchase only
        // when the server already holds one for that sku, otherwise a cancel.
        mServer.pay("fi.example.sample.issue_2024_02");
        AppHost.finishBuyScreen(mActivity);

        // A paid purchase closes the screen at once, but the keys come later with the sync, hence
        // the wait.
        assertTrue(mActivity.isFinishing());
        AppHost.waitFor("keys", () -> key("SAMPLE-2024-02") != null);
        StandInServer.Request request = mServer.requests("/issues.json").get(0);
        assertEquals("POST", request.method);
        // A single-issue purchase goes under "singles" in the receipt form field.
        assertTrue(request.body, request.body.startsWith("googleplayreceipt={\"singles\":[{"));
        // Buying one issue leaves the other issue's key unset.
        assertNull(key("WEEKLY-2024-05"));
    }

    @Test
    public void cancelledPurchaseKeepsTheScreenAndAStoreGoneShowsAnError() throws Exception {
        buy();
        AppHost.finishBuyScreen(mActivity);
        AppHost.idle();
        // A cancelled buy keeps the screen open and posts no receipt.
        assertFalse(mActivity.isFinishing());
        assertTrue(mServer.requests("/issues.json").isEmpty());
        assertNull(text(R.id.m_detail_error));

        // The Play Store goes away: the next buy ends at once with an error, not busy for ever.
        List<ServiceConnection> connections = shadowOf(AppHost.app()).getBoundServiceConnections();
        // Calls onServiceDisconnected, with a null ComponentName, on the most recently bound
        // connection only.
        connections.get(connections.size() - 1).onServiceDisconnected(null);
        tap("Buy for €2.99");
        // No wait follows the tap, so the error and the hidden progress must already show right
        // after it.
        assertEquals("The purchase could not be started.", text(R.id.m_detail_error));
        assertEquals(View.GONE, mActivity.findViewById(R.id.m_detail_progress).getVisibility());
    }

    @Test
    public void settingsRestoreSendsTheFoundPurchases() throws Exception {
        // Paid elsewhere, restored from the settings: the purchases reach the server.
        mServer.pay("fi.example.sample.monthly");
        mActivity.finish();
        // Page 5 is the settings page; the purchase screen is finished before it is opened.
        Screen.click(Screen.page(mLibrary, 5), "Restore purchases");
        AppHost.waitFor("restore answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Purchases restored.", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor("keys", () -> key("SAMPLE-2024-02") != null);
        // A restored subscription goes under "subscriptions" in the receipt, not under "singles".
        assertTrue(mServer.requests("/issues.json").get(0).body.contains("\"subscriptions\":[{"));
    }
}
