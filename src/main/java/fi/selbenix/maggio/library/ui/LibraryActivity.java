package fi.selbenix.maggio.library.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryClient;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabConfigurationProvider;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.library.ui.view.SlidingTabLayout;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

/**
 * The main library screen: one page per configured tab (or per product when the config has no
 * tabs), then My Library and Settings. Issue taps end in reading, sign-in, purchase or the
 * no-access dialog.
 */
public class LibraryActivity extends AppCompatActivity implements IssueCallbacks, SignInCallbacks,
        LibraryPageAdapter.Callbacks, LibraryClient.DownloadCallbacks, LoaderManager.LoaderCallbacks<Cursor>,
        UserProfile.AlertNotificationListener {

    /**
     * Starts the sign-in screen on arrival; sent by Settings with CLEAR_TOP.
     */
    public static final String ACTION_SIGN_IN = "fi.selbenix.maggio.library.action.SIGN_IN";

    // 1 is also the code SettingsPageHelper signs in again with after a preview sign-out.
    private static final int REQUEST_SIGN_IN = 1;
    private static final int PRODUCTS_LOADER_ID = 0;

    private UserProfile mUserProfile;
    private LibraryPageAdapter mPageAdapter;
    private TabConfigurationProvider mTabConfigurationProvider;
    private LibraryActivityHelper mHelper;
    private LibraryClient mLibraryClient;

    /**
     * A failed download's message, once for the screen; each page's cells only end their progress.
     */
    private final BroadcastReceiver mDownloadErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra(IssueDownloadService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_library);
        mUserProfile = UserProfile.newInstance(this);
        mUserProfile.getColorsConfiguration().setActionBarStyle(getSupportActionBar());
        mHelper = new LibraryActivityHelper(this);
        mLibraryClient = new LibraryClient(this, new LibraryClient.ConnectionCallbacksSupport());

        mPageAdapter = new LibraryPageAdapter(LocaleContextHolder.INSTANCE.getLocaleContext(), getSupportFragmentManager(), this, this);
        ViewPager pager = (ViewPager) findViewById(R.id.m_library_pager);
        pager.setAdapter(mPageAdapter);
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.m_library_tabs);
        tabs.setTabTitleProvider(mPageAdapter.getTabTitleProvider());
        tabs.setViewPager(pager);

        // Tabs come from the app config; without configured tabs, one per product in the database.
        mTabConfigurationProvider = new TabConfigurationProvider(mUserProfile, new TabConfigurationProvider.UpdateListener() {
            @Override
            public void onTabConfigurationUpdated(TabConfiguration[] tabConfigurations) {
                mPageAdapter.setTabConfigurations(tabConfigurations);
            }
        });
        getSupportLoaderManager().initLoader(PRODUCTS_LOADER_ID, Bundle.EMPTY, this);

        // A recreated activity has handled its intent already.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (ACTION_SIGN_IN.equals(intent.getAction())) {
            mHelper.startSignInForResult(REQUEST_SIGN_IN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLibraryClient.connect();
        mUserProfile.setAlertNotificationListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadErrorReceiver, new IntentFilter(IssueDownloadService.ACTION_ERROR));
    }

    @Override
    protected void onStop() {
        mLibraryClient.disconnect();
        mUserProfile.setAlertNotificationListener(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadErrorReceiver);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Signed in: the issues are synced again so the user's issues get their keys.
        if (requestCode == REQUEST_SIGN_IN && resultCode == RESULT_OK) {
            Librarian.syncIssues(this, null, Bundle.EMPTY, true);
        }
    }

    /**
     * The product tag of a configured page; "" for a page that has none.
     */
    String getPageProductTag(int pageIndex) {
        String productTag = mPageAdapter.getTabConfigurations()[pageIndex].productTag;
        return productTag != null ? productTag : "";
    }

    // IssueCallbacks

    @Override
    public void onIssueSelected(IssueOpenMeta issueOpenMeta, View mountView) {
        if (issueOpenMeta.hasEncryptionKeys) {
            // Downloads the issue, or opens it when it is ready (see onIssueReady).
            mLibraryClient.downloadIssue(issueOpenMeta.uri, this);
        } else if (mUserProfile.isIapEnabled() && issueOpenMeta.containsIapProducts()) {
            // The purchase screen, which also offers sign-in to a signed-out user.
            startActivity(new Intent(this, ProductDetailActivity.class).putExtra(ProductDetailActivity.EXTRA_META, issueOpenMeta));
        } else if (!mUserProfile.isAuthenticated() && mUserProfile.isUserLoginEnabled()) {
            onSignIn(issueOpenMeta.uri);
        } else {
            mHelper.onAccessNotAuthorized();
        }
    }

    // LibraryClient.DownloadCallbacks

    @Override
    public void onIssueReady(Uri issueUri, Intent intent) {
        startActivity(intent);
    }

    // UserProfile.AlertNotificationListener: the app config's alert, with a list entry per button

    @Override
    public boolean onAlert(AlertConfiguration alertConfiguration) {
        final AlertConfiguration.Button[] buttons = alertConfiguration.buttons != null ? alertConfiguration.buttons : new AlertConfiguration.Button[0];
        String[] titles = new String[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            titles[i] = buttons[i].title;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(alertConfiguration.title)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button without a URL only closes the dialog.
                        if (buttons[which].actionUrl != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buttons[which].actionUrl)));
                        }
                    }
                });
        if (buttons.length == 0) {
            builder.setPositiveButton(LocaleContextHolder.INSTANCE.getLocaleContext().getString(android.R.string.ok), null);
        }
        builder.show();
        return true;
    }

    // SignInCallbacks

    @Override
    public void onSignIn(Uri issueUri) {
        mHelper.startSignInForResult(REQUEST_SIGN_IN, issueUri);
    }

    // LibraryPageAdapter.Callbacks

    @Override
    public void onPagesChanged(boolean contentChanged) {
        // The tab strip rebuilds itself when the adapter reports a change.
    }

    // LoaderManager.LoaderCallbacks: the products, for tabs when the config has none

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, LibraryContract.RemoteIssues.PRODUCTS_URI,
                LibraryContract.RemoteIssues.ProductsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mTabConfigurationProvider.updateFromDatabase(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
