/*
 * Splash screen that waits for the app configuration before opening LibraryActivity. In preview
 * deployments it opens the library at once. Otherwise it registers itself as the application's
 * config listener, starts a config sync, and opens the library either when onAppConfigReceived
 * fires or when onCreate or onResume finds the config already received. startLibraryActivity
 * finishes this activity after launching.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;

public class LaunchActivity extends AppCompatActivity implements LibraryApplication.AppConfigListener {

    private boolean mLibraryActivityStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_launch);

        hideActionBar();
        Librarian.resetLastUpdateTimestamp(this);

        if (LibraryDeployment.INSTANCE.isPreview()) {
            startLibraryActivity();
        } else {
            // The listener is set before the sync starts, so a config that arrives during the sync
            // is not missed; the check right after covers a config received earlier.
            getLibraryApplication().setAppConfigListener(this);
            Librarian.syncAppConfig(this, null, Bundle.EMPTY);
            startLibraryActivityIfPossible();
        }
    }

    private void hideActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLibraryActivityIfPossible();
    }

    @Override
    protected void onDestroy() {
        // Cleared so the application keeps no reference to the destroyed activity.
        getLibraryApplication().setAppConfigListener(null);
        super.onDestroy();
    }

    private void startLibraryActivityIfPossible() {
        if (getLibraryApplication().isAppConfigReceived()) {
            startLibraryActivity();
        }
    }

    private void startLibraryActivity() {
        // The flag makes sure the library opens only once, even when the listener and onResume
        // both fire.
        if (!mLibraryActivityStarted) {
            mLibraryActivityStarted = true;
            getLibraryApplication().setAppConfigListener(null);

            Intent intent = new Intent(this, LibraryActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private LibraryApplication getLibraryApplication() {
        return (LibraryApplication) getApplication();
    }

    // LibraryApplication.AppConfigListener

    @Override
    public void onAppConfigReceived() {
        startLibraryActivity();
    }
}
