/*
 * Static helpers that start LibrarySyncService with intents for app-config sync, issue sync and
 * timestamp reset, read the app identifier and version from resources and the package manager, and
 * lay out the on-disk issue cache under the app's files directory. Crash and metrics reporting are
 * registered through setUpCrashReportSystem. After that, reportException logs a failure and stores
 * the throwable with the crash handler, and the version getters use it when the package lookup
 * fails.
 */
package fi.selbenix.maggio.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.service.LibrarySyncService;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.richiekit.Log;

import java.io.File;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.metrics.MetricsManager;

public class Librarian {
    /**
     * Subdirectory of the app files directory that holds one folder per issue id.
     */
    private static final String ISSUES_DIR_NAME = "issues";

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private Librarian() {
    }

    //region Sync
    public static void syncAppConfig(Context context, ResultReceiver receiver, Bundle extras) {
        // The receiver is put first and the caller's extras are merged after it, so a bundle
        // carrying the EXTRA_RECEIVER key would replace the receiver.
        final Intent intent = new Intent(LibrarySyncService.ACTION_SYNC_APP_CONFIG, null, context, LibrarySyncService.class);
        intent.putExtra(LibrarySyncService.EXTRA_RECEIVER, receiver);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    public static void syncIssues(Context context, ResultReceiver receiver, Bundle extras) {
        syncIssues(context, receiver, extras, true);
    }

    /**
     * The four-argument form lets callers pass force=false, while the three-argument overload
     * always forces. Extras are merged last here too, so they can overwrite EXTRA_RECEIVER or
     * EXTRA_FORCE.
     */
    public static void syncIssues(Context context, ResultReceiver receiver, Bundle extras, boolean force) {
        final Intent intent = new Intent(LibrarySyncService.ACTION_SYNC_ISSUES, null, context, LibrarySyncService.class);
        intent.putExtra(LibrarySyncService.EXTRA_RECEIVER, receiver);
        intent.putExtra(LibrarySyncService.EXTRA_FORCE, force);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    public static void resetLastUpdateTimestamp(Context context) {
        // Carries no receiver and no extras, so the intent gives the service no way to report back
        // to the caller.
        final Intent intent = new Intent(LibrarySyncService.ACTION_SYNC_RESET_UPDATE_TIMESTAMP, null, context, LibrarySyncService.class);
        context.startService(intent);
    }

    public static void onCreate(Activity activity) {
    }
    //endregion

    public static String getApplicationIdentifier(Context context) {
        return context.getResources().getString(R.string.m_application_identifier);
    }

    /**
     * Returns the package versionCode as a string, e.g. 42 becomes "42". If the package lookup
     * throws, the failure is reported and "1" is returned.
     */
    public static String getBuildVersion(Context context) {
        String buildVersion = "1";
        try {
            final PackageManager packageManager = context.getPackageManager();
            buildVersion = String.valueOf(packageManager.getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            reportException("could not get package info", e);
        }
        return buildVersion;
    }

    /**
     * Returns the package versionName, or "1.0" after reporting the error when the lookup fails.
     */
    public static String getClientVersion(Context context) {
        String versionName = "1.0";
        try {
            final PackageManager packageManager = context.getPackageManager();
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            reportException("could not get package info", e);
        }
        return versionName;
    }

    /**
     * Only builds the path <filesDir>/issues; the directory is not created here.
     */
    public static File getIssuesCacheDir(Context context) {
        final File dir = new File(context.getFilesDir(), ISSUES_DIR_NAME);
        Log.debug("getIssuesCacheDir: " + dir);
        return dir;
    }

    /**
     * Gives <filesDir>/issues/<issueId> without checking that it exists or creating it.
     */
    public static File getIssueDownloadDir(Context context, String issueId) {
        File dir = getIssuesCacheDir(context);
        dir = new File(dir, issueId);
        return dir;
    }

    /**
     * The analytics event is written first, whether or not the issue folder exists. Deletion runs
     * in the background, so the folder may still be on disk when this returns. adManager must be
     * non-null because it is dereferenced unconditionally.
     */
    public static void cleanIssueDownloadDir(Context context, String issueId, AdManager adManager) {
        LibraryAnalytics.write(LibraryEvent.obtain("Did delete issue dir")
                .withAttribute("All", 0));
        File issueTempDir = getIssueDownloadDir(context, issueId);
        if (issueTempDir.exists()) {
            IOUtils.deleteDirQuietlyInBackground(issueTempDir);
        }

        // clear ads cache
        final File adDir = new File(issueTempDir, "ads");
        // The ad container path is <issue folder>/ads and is handed to the ad manager even when
        // the issue folder did not exist.
        adManager.deleteContainer(adDir);
    }

    //region Crash reporting
    public static void setUpCrashReportSystem(Application app) {
        // The metrics endpoint is the server string with "v2/track" appended directly, so a server
        // value ending in a slash yields <server>v2/track.
        String server = app.getString(R.string.m_config_hockey_server_url);
        CrashManager.register(app, server, LibraryDeployment.getHockeyAppId(app), sCrashManagerListener);
        MetricsManager.register(app);
        MetricsManager.setCustomServerURL(server + "v2/track");
    }

    /**
     * Returning true makes the crash manager upload saved crash reports without asking the user
     * first.
     */
    private static CrashManagerListener sCrashManagerListener = new CrashManagerListener() {
        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }
    };

    /**
     * Always logs. The throwable is saved with the crash handler only when it is non-null, so a
     * null throwable produces just the log entry.
     */
    public static void reportException(String msg, Throwable throwable) {
        Log.error(msg, throwable);
        if (throwable != null) {
            ExceptionHandler.saveException(throwable, Thread.currentThread(), null);
        }
    }
    //endregion
}
