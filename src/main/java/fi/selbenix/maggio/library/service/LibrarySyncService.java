/*
 * Runs library syncs on an IntentService worker, one intent at a time: an app config fetch
 * followed by an issues fetch, an issues fetch alone, or a reset of the throttle timestamp.
 * Outcomes go back through an optional ResultReceiver taken from the intent. A start/end pair of
 * local broadcasts brackets each sync run, and the mSyncNotified flag keeps it to one pair per
 * run. Unforced issue syncs are skipped within five minutes of the last 200 or 304 response, and a
 * 304 counts as success for both requests.
 */
package fi.selbenix.maggio.library.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.DistributionService;
import fi.selbenix.maggio.library.io.DistributionServiceFactory;
import fi.selbenix.maggio.library.io.IssuesHandler;
import fi.selbenix.maggio.library.receivers.ConnectivityReceiver;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.IssueResourceSelector;
import fi.selbenix.maggio.library.util.NetworkUtils;
import fi.selbenix.richiekit.Log;

import java.io.InputStream;
import java.util.Date;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedString;

public class LibrarySyncService extends IntentService {
    /**
     * Sent to the ResultReceiver: 1xx codes mean success, 2xx failure, one of each per sync kind.
     */
    public static final int RESULT_CODE_SYNC_APP_CONFIG_SUCCESS = 100;
    public static final int RESULT_CODE_SYNC_ISSUES_SUCCESS = 101;
    public static final int RESULT_CODE_SYNC_APP_CONFIG_FAILED = 200;
    public static final int RESULT_CODE_SYNC_ISSUES_FAILED = 201;

    public static final int SYNC_TYPE_ISSUES = 300;
    public static final int SYNC_TYPE_APP_CONFIG = 301;

    /**
     * 300000 ms, the throttle window for unforced issue syncs.
     */
    private static final long MIN_SYNC_INTERVAL = 5 * DateUtils.MINUTE_IN_MILLIS;
    private static final String KEY_LAST_SYNC_TIMESTAMP = "LibrarySyncService.lastSyncTimestamp";

    public static final String ACTION_SYNC_APP_CONFIG =
        LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_WHO_AM_I";
    public static final String ACTION_SYNC_ISSUES =
        LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_ISSUES";

    public static final String ACTION_SYNC_START = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_START";
    public static final String ACTION_SYNC_END = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_END";

    public static final String ACTION_SYNC_RESET_UPDATE_TIMESTAMP =
        LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_RESET_UPDATE_TIMESTAMP";

    public static final String EXTRA_RECEIVER = LibraryDeployment.INSTANCE.getExtraPrefix() + "RESULT_RECEIVER";
    public static final String EXTRA_FORCE = LibraryDeployment.INSTANCE.getExtraPrefix() + "FORCE";
    public static final String EXTRA_SYNC_TYPE = LibraryDeployment.INSTANCE.getExtraPrefix() + "SYNC_TYPE";

    private UserProfile mProfile;
    private final AppConfigUpdate mAppConfigUpdate;
    /**
     * mIntent and mResultReceiver hold the intent being handled so sendResult can reply to it; the
     * worker handles one intent at a time, and each run overwrites them.
     */
    private Intent mIntent;
    private ResultReceiver mResultReceiver;
    /**
     * True between a sent start broadcast and its end; shared by both sync paths.
     */
    private boolean mSyncNotified;
    private LocalBroadcastManager mLocalBroadcastManager;

    public LibrarySyncService() {
        super("LibrarySyncService");
        mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    }

    /**
     * Maps a failed call to a status: the real one when a response exists, else 400, so network
     * failures fail both callers' checks (status < 400 for app config, 200 or 304 for issues); 304
     * is returned as-is because callers treat it as success.
     */
    private static int handleRetrofitError(RetrofitError e) {
        int status;
        Response resp = e.getResponse();
        if (resp == null) {
            String isNetwork = e.getKind() == RetrofitError.Kind.NETWORK ? "true" : "false";
            Log.warn("no response, isNetworkError: " + isNetwork + ", " + e.toString());
            status = 400;
        } else {
            status = resp.getStatus();
            if (status == 304) {
                Log.verbose("not-modified, not an error");
            } else {
                Log.error("request failed, url: " + resp.getUrl() + ", status: " + status + ", reason: " + resp.getReason());
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mProfile = UserProfile.newInstance(this);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a network the request is dropped, not queued. The connectivity receiver starts
        // an app config sync, which syncs the issues too, once the network returns.
        if (!NetworkUtils.hasConnectivity(this)) {
            ConnectivityReceiver.enable(this);
            Log.info("no connectivity, enabling receiver");
            return;
        }

        // Set only after the connectivity check, so a request dropped offline gets no reply and no
        // broadcast.
        mIntent = intent;
        mResultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        String action = intent.getAction();
        boolean isForce = intent.getBooleanExtra(EXTRA_FORCE, false);

        // Any other action is ignored without a reply.
        if (ACTION_SYNC_RESET_UPDATE_TIMESTAMP.equals(action)) {
            resetLastUpdateTimestamp();
        } else if (ACTION_SYNC_APP_CONFIG.equals(action)) {
            syncAppConfig(isForce);

        } else if (ACTION_SYNC_ISSUES.equals(action)) {
            // A purchase_details extra turns the issues request into a POST with body
            // googleplayreceipt=<json>; without it a GET is made.
            String purchaseDetailsJson = intent.getStringExtra("purchase_details");
            String postData = null;
            if (purchaseDetailsJson != null) {
                postData = "googleplayreceipt=" + purchaseDetailsJson;

            }
            syncIssues(isForce, postData);
        }
    }

    /**
     * Issues sync only if the config fetch left the profile with app config, inside the same run,
     * so listeners see one start and one end, both typed app config.
     */
    private void syncAppConfig(boolean isForce) {
        try {
            doSyncAppConfig();
            if (mProfile.hasAppConfig()) {
                doSyncIssues(isForce, null);
            } else {
                Log.info("no who-i-am data, cannot sync issues");
            }
        } finally {
            broadcastEndSync(SYNC_TYPE_APP_CONFIG);
        }
    }

    /**
     * The finally ends the run even on an exception; a throttled sync sent no start, so no end
     * goes out either.
     */
    private void syncIssues(boolean isForce, String postData) {
        try {
            doSyncIssues(isForce, postData);
        } finally {
            broadcastEndSync(SYNC_TYPE_ISSUES);
        }
    }

    private void doSyncIssues(boolean isForce, String postData) {
        Log.debug("doSyncIssues, authenticated: " + mProfile.isAuthenticated() + ", force: " + isForce);

        if (!mProfile.hasAppConfig()) {
            Log.warn("no who-am-i data present, did the user just logout? not synchronizing issues");
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!isForce) {
            // skip the sync if the previous one happened less than MIN_SYNC_INTERVAL ago
            long lastSyncTS = sp.getLong(KEY_LAST_SYNC_TIMESTAMP, -1);
            Date currentDate = new Date();
            long actualDiff = currentDate.getTime() - lastSyncTS;
            // With the default -1 the difference exceeds the interval, so a first run syncs; a
            // stored time in the future also syncs. Example: a sync 120000 ms ago is under 300000,
            // so this run is skipped.
            if (currentDate.getTime() > lastSyncTS && actualDiff < MIN_SYNC_INTERVAL) {
                Log.debug("skipping sync, time since last sync: " + DateUtils.formatElapsedTime(actualDiff / 1000));
                return;
            }
        }

        // Sent only past the throttle and app config checks, so a skipped standalone issues sync
        // broadcasts nothing.
        broadcastStartSync(SYNC_TYPE_ISSUES);

        int status = -1;
        try {
            Response response;

            // The stored issues ETag goes to the service factory; the service is authenticated or
            // anonymous and the verb POST or GET, and the stored maggio-token, possibly null, goes
            // with each call.
            String ifNoneMatch = mProfile.getIssuesETag();
            boolean authenticated = mProfile.isAuthenticated();
            String token = sp.getString("maggio-token", null);
            if (authenticated) {
                DistributionService service = mProfile.newAuthorizedService(ifNoneMatch);
                if (postData != null) {
                    TypedString data = new TypedString(postData);
                    response = service.postIssues(token, data);
                } else {
                    response = service.getIssues(token);
                }
            } else {
                DistributionService service = mProfile.newAnonymousService(ifNoneMatch);
                if (postData != null) {
                    TypedString data = new TypedString(postData);
                    response = service.postIssuesAnonymous(token, data);
                } else {
                    response = service.getIssuesAnonymous(token);
                }
            }
            status = response.getStatus();
            Log.debug("status is: " + status);
            switch (status) {
                case 200: {
                    InputStream in = response.getBody().in();
                    try {
                        final IssueResourceSelector selector = IssueResourceSelector.from(this);
                        // The overrides route the token, analytics attributes and auth token
                        // reported while the body is parsed into the content resolver to the
                        // handlers below.
                        new IssuesHandler(getContentResolver(), selector, selector) {
                            @Override
                            public void onToken(String token) {
                                handleToken(token);
                            }

                            @Override
                            public void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes) {
                                handleAnalyticsGlobalAttributes(analyticsGlobalAttributes);
                            }

                            @Override
                            public void onAuthToken(String authToken) {
                                handleAuthToken(authToken);
                            }
                        }.withExpectAuthorized(
                            mProfile.isAuthenticated() && !LibraryDeployment.INSTANCE.isPreview()).
                            parseAndApply(response.getBody().in());

                        // Stored only after parseAndApply returns, so a failed parse keeps the
                        // previous ETag.
                        String etagResponse = DistributionServiceFactory.getHeader(response, "ETag");
                        mProfile.setIssuesETag(etagResponse);
                    } finally {
                        IOUtils.close(in);
                    }
                    sendResult(RESULT_CODE_SYNC_ISSUES_SUCCESS);
                }
                break;

                // Not modified counts as a successful sync. Retrofit reports it as a RetrofitError,
                // handled below.
                case 304: {
                    Log.debug("not modified, etag: " + ifNoneMatch);
                }
                break;

                default: {
                    Log.warn("unexpected code from issues" + response.getStatus());
                    sendResult(RESULT_CODE_SYNC_ISSUES_FAILED);
                }
            }
        } catch (RetrofitError e) {
            status = handleRetrofitError(e);
            // A 304 raised as an error is a success; other errors, including network failures
            // mapped to 400, report failure.
            sendResult(status == 304 ? RESULT_CODE_SYNC_ISSUES_SUCCESS : RESULT_CODE_SYNC_ISSUES_FAILED);
        } catch (Exception e) {
            Librarian.reportException("unexpected error while loading issues", e);
            sendResult(RESULT_CODE_SYNC_ISSUES_FAILED);
        }

        // commit writes synchronously; other statuses leave the previous timestamp in place.
        if (status == 200 || status == 304) {
            Date currentDate = new Date();
            sp.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, currentDate.getTime()).commit();
        }
    }

    private void resetLastUpdateTimestamp() {
        Log.debug("");
        // reset the last update time to -1 which will force an update on next run.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Now minus -1 exceeds MIN_SYNC_INTERVAL, so the next unforced issues sync passes the
        // throttle.
        sp.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, -1).commit();
    }

    /**
     * Only the first non-empty token is kept; once maggio-token exists, later ones are ignored,
     * and doSyncIssues sends this key on each request.
     */
    private void handleToken(final String token) {
        if (TextUtils.isEmpty(token)) {
            Log.debug("No token received.");
        } else {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (!sp.contains("maggio-token")) {
                sp.edit().putString("maggio-token", token).apply();
            }
        }
    }

    /**
     * Null attributes or empty serialized JSON leave both the stored global_attributes and
     * LibraryAnalytics untouched.
     */
    private void handleAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes) {
        if (analyticsGlobalAttributes != null) {
            String serializedAttributes = analyticsGlobalAttributes.toString();
            if (!TextUtils.isEmpty(serializedAttributes)) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                sp.edit().putString("global_attributes", serializedAttributes).apply();
                LibraryAnalytics.setExtraGlobalAttributes(analyticsGlobalAttributes);
            }
        }
    }

    private void handleAuthToken(final String authToken) {
        mProfile.setTokenAuthorization(authToken);
    }

    /**
     * Preview deployments throw before any broadcast, so syncAppConfig sends no end either.
     */
    private void doSyncAppConfig() {
        if (LibraryDeployment.INSTANCE.isPreview()) {
            throw new IllegalStateException("preview does not need/support whoami");
        }

        broadcastStartSync(SYNC_TYPE_APP_CONFIG);
        DistributionService service = mProfile.newPublicService(mProfile.getAppConfigETag());

        // Starts at 400 so an unexpected exception reports failure; a RetrofitError replaces it
        // with the mapped status, letting 304 pass the status < 400 test.
        int status = 400;

        try {
            String appId = Librarian.getApplicationIdentifier(this);
            String buildVersion = Librarian.getBuildVersion(this);
            String clientVersion = Librarian.getClientVersion(this);
            Log.debug("doSyncAppConfig, appId: " + appId + ", buildVersion: " + buildVersion + ", clientVersion: " + clientVersion);
            Response response = service.getAppConfigRaw(appId, clientVersion, buildVersion);
            status = response.getStatus();
            if (status == 200) {
                // Decoded with the platform default charset, then handed with the new ETag to
                // AppConfigUpdate.
                TypedByteArray body = (TypedByteArray) response.getBody();
                String json = new String(body.getBytes());
                String etagResponse = DistributionServiceFactory.getHeader(response, "ETag");
                mAppConfigUpdate.setAppConfig(json, etagResponse);
            } else {
                // Other statuses below 400, such as 204, still report success through the check
                // below.
                Log.warn("unexpected status code from who-am-i: " + status);
            }
        } catch (RetrofitError e) {
            status = handleRetrofitError(e);
        } catch (Exception e) {
            Log.error("unexpected error while getting who-am-i", e);
        }

        sendResult(status < 400 ? RESULT_CODE_SYNC_APP_CONFIG_SUCCESS : RESULT_CODE_SYNC_APP_CONFIG_FAILED);
    }

    /**
     * Echoes the handled intent's extras back with the code; without a receiver nothing is sent.
     */
    private void sendResult(int resultCode) {
        if (null != mResultReceiver) {
            mResultReceiver.send(resultCode, mIntent.getExtras());
        }
    }

    /**
     * The start event is broadcast at most once per run, until broadcastEndSync ends the run. A
     * config sync followed by an issues sync therefore sends a single start.
     */
    private void broadcastStartSync(int syncType) {
        if (!mSyncNotified) {
            Intent intent = new Intent(ACTION_SYNC_START);
            intent.putExtra(EXTRA_SYNC_TYPE, syncType);
            mLocalBroadcastManager.sendBroadcast(intent);
            mSyncNotified = true;
        }
    }

    /**
     * End is broadcast only if start was sent; the next run then starts again.
     */
    private void broadcastEndSync(int syncType) {
        if (mSyncNotified) {
            Intent intent = new Intent(ACTION_SYNC_END);
            intent.putExtra(EXTRA_SYNC_TYPE, syncType);
            mLocalBroadcastManager.sendBroadcast(intent);
            mSyncNotified = false;
        }
    }
}
