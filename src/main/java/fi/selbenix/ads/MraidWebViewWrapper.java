/*
 * Wraps a WebViewWrapper to host an MRAID-style ad, connecting the page's JavaScript bridge to a
 * RichieMraidEventProcessor and the web view client callbacks to an optional Listener. Messages
 * from the page go to the event processor, which answers through onCallback by having this class
 * evaluate script in the same view. The first finished page load sends the device capability list
 * to the page and enables didAppear and didDisappear, which tell the page about visibility
 * changes. setUrl must come before load. Navigation is intercepted so that modal-browser, mailto
 * and, when enabled, http(s) links go to the event processor or its system events instead of
 * loading in the view.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.concurrent.Executors;

public class MraidWebViewWrapper implements RichieMraidEventProcessor.CallbackHandler {

    /**
     * Callbacks raised from the web view client and the JavaScript bridge; each is skipped when no
     * listener is set, and onWebViewLoaded fires on every finished page, not only the first.
     */
    interface Listener {
        void onWebViewLoadFailed(int code, String description, String url);
        void onWebViewLoaded();
        void onLinkClicked(String url);
        void onEventReceived(String eventName, String eventData);
        void onConsoleMessage(String message);
    }

    private final Context mContext;
    private final boolean mOverrideHttpUrlLoading;
    private final RichieMraidEventProcessor mEventProcessor;
    private final WebViewWrapper mWebViewWrapper;
    private final Ad mAd;
    private String mUrl;

    /**
     * True only between a successful didAppear and the next didDisappear; it cannot become true
     * before the page has loaded.
     */
    private boolean mVisible;
    /**
     * Set on the first finished page and never cleared; it gates the visibility notifications and
     * the one-time adWasLoaded call.
     */
    private boolean mWebViewLoaded;

    /**
     * Built lazily on first page finish and cached, so later page loads reuse the same list.
     */
    private String mMraidDeviceCapabilities;
    private Listener mListener;

    MraidWebViewWrapper(Context context, boolean overrideHttpUrlLoading, RichieMraidEventProcessor eventProcessor,  Ad ad, boolean useCrosswalk, boolean clearCache) {
        super();

        mContext = context;

        mOverrideHttpUrlLoading = overrideHttpUrlLoading;
        mEventProcessor = eventProcessor;
        // Registering here routes the processor's callback scripts back into this view through
        // onCallback.
        mEventProcessor.setCallbackHandler(this);

        // Without an ad there is no local index, so the wrapper gets a null top-level directory.
        String topLevelDirectory = ad != null ? ad.getLocalIndex().getParent() : null;
        mWebViewWrapper = new WebViewWrapper(context, useCrosswalk, clearCache, topLevelDirectory);
        mAd = ad;
        // Runs last because bridge and client setup use mWebViewWrapper, which must already be
        // assigned.
        configureWebView();
    }

    public MraidWebViewWrapper(Context context, boolean overrideHttpUrlLoading, boolean useCrosswalk, File globalParametersStorePath) {
        // Builds a standalone wrapper with no ad and no cache clearing, whose event processor
        // keeps its key-value store at the given path, written on its own single-thread executor.
        this(context, overrideHttpUrlLoading, new RichieMraidEventProcessor(null, new KeyValueStore(globalParametersStorePath, Executors.newSingleThreadExecutor(), new NormalClock()), new MraidSystemEvents()), null, useCrosswalk, false);
    }

    public View getWebView() {
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }

    public void didAppear() {
        if (!mVisible) {
            // Before the page has loaded, mVisible stays false, so a later call after loading can
            // still announce visibility.
            if (!mWebViewLoaded) {
                Log.debug("Web view hasn't been loaded yet.");
            } else {
                // The native wrapper is told first and then the page; didDisappear uses the
                // reverse order.
                mWebViewWrapper.didAppear();

                mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
                mVisible = true;
            }
        }
    }

    public void didDisappear() {
        if (mVisible) {
            if (!mWebViewLoaded) {
                Log.debug("Web view hasn't been loaded yet.");
            } else {
                mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");

                mWebViewWrapper.didDisappear();
                mVisible = false;
            }
        }
    }

    public void load() {
        // Without a prior setUrl nothing loads, so onPageFinished and adWasLoaded never happen.
        if (mUrl == null) {
            Log.warn("url is null");
        } else {
            mWebViewWrapper.loadUrl(mUrl);
        }
    }

    public void evaluateJavascript(String script) {
        mWebViewWrapper.evaluateJavascript(script);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebViewWrapper.evaluateJavascript(script, callback);
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    public void dispose() {
        mWebViewWrapper.dispose();
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        mWebViewWrapper.setDoubleTapListener(listener);
    }

    /**
     * Each script the event processor passes back is run in this same view.
     */
    @Override
    public void onCallback(String callback) {
        mWebViewWrapper.evaluateJavascript(callback);
    }

    private String getMraidDeviceCapabilities() {

        String caps;

        if (mMraidDeviceCapabilities != null) {
            caps = mMraidDeviceCapabilities;
        }
        else {
            // Builds quoted names joined by commas for a JavaScript array literal; a device with
            // telephony, a calendar insert activity and hardware acceleration gives
            // 'storePicture','sms','tel','calendar','inlineVideo'.
            caps = "'storePicture'";

            if (mContext.getPackageManager() != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                if (caps.length() > 0) caps += ",";
                caps += "'sms','tel'";
            }

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            if (Helpers.isIntentAvailable(mContext, intent)) {
                if (caps.length() > 0) caps += ",";
                caps += "'calendar'";
            }

            // Hardware acceleration is read on the view at the moment the list is first built.
            if (mWebViewWrapper.getView().isHardwareAccelerated()) {
                caps += ",'inlineVideo'";
            }

            mMraidDeviceCapabilities = caps;
        }

        return caps;
    }

    private void configureWebView() {
        configureJavascriptInterface();
        configureWebViewClient();
    }

    private String getAdIdentifier() {
        // An empty identifier is used when no ad was supplied, as with the public constructor.
        return (mAd != null) ? mAd.getIdentifier() : "";
    }

    private void configureJavascriptInterface() {
        mWebViewWrapper.configureJavascriptInterface(new WebViewWrapper.JavascriptInterface() {
            @Override
            public void messageReceived(String eventName, String eventData, String callbackId) {
                // The processor handles the message before the listener hears of it, receiving the
                // ad identifier and the callback id as well.
                mEventProcessor.handleEventMessage(eventName, eventData, callbackId, getAdIdentifier(), mContext);

                if (mListener != null) {
                    mListener.onEventReceived(eventName, eventData);
                }
            }
        });
    }

    private void configureWebViewClient() {
        mWebViewWrapper.configureWebViewClients(new WebViewWrapper.WebViewClient() {
            @Override
            public void onProgressChanged(View view, int progress) {
            }

            @Override
            public void onPageFinished(View view, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(View view, String url) {
                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
                Log.error("Error code: " + errorCode + ", description: '" + description + "', failingUrl: " + failingUrl);
                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onConsoleMessage(View view, String message) {
                Log.debug(message);

                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }
        });
    }

    private void onPageFinished(String url) {
        Log.debug(url);

        // Only the first finished page sends adWasLoaded; the flag is set before the script runs,
        // while the listener below is told on every finish.
        if (!mWebViewLoaded) {
            String capabilities = getMraidDeviceCapabilities();

            Log.debug("Capabilities: " + capabilities);

            mWebViewLoaded = true;
            // For example the page receives
            // richie.sdk.adWasLoaded({supports:['storePicture','calendar']}).
            mWebViewWrapper.evaluateJavascript("richie.sdk.adWasLoaded({supports:[" + capabilities + "]})");
        }

        if (mListener != null) {
            mListener.onWebViewLoaded();
        }
    }

    private boolean shouldOverrideUrlLoading(View view, String url) {
        // Returns true when the URL is handled here and must not load in the view; a modal-browser
        // URL is tested first, so it is never treated as http.
        boolean override = true;

        String richieModalUrl = parseRichieModalBrowserScheme(url);
        // The listener and the processor both get the converted http(s) URL, not the custom
        // scheme.
        if (richieModalUrl != null) {
            if (mListener != null) {
                mListener.onLinkClicked(richieModalUrl);
            }
            mEventProcessor.postMraidOpenUrl(richieModalUrl, getAdIdentifier(), mContext);
        } else if (url.startsWith("mailto:")) {
            mEventProcessor.getMraidSystemEvents().openUrl(url, view.getContext());
        } else if (mOverrideHttpUrlLoading && (url.startsWith("http:") || url.startsWith("https:"))) {
            if (mListener != null) {
                mListener.onLinkClicked(url);
            }

            mEventProcessor.getMraidSystemEvents().openUrl(url, view.getContext());
        } else {
            override = false;
        }

        return override;
    }

    // Converts a richie-modal-browser URL to its http(s) form, or returns null for other URLs
    private String parseRichieModalBrowserScheme(String url) {
        final String scheme = "richie-modal-browser";
        final String schemePostfix = "://";
        final String secureScheme = scheme + "-https" + schemePostfix;
        final String httpScheme = scheme + "-http" + schemePostfix;
        final String bareScheme = scheme + schemePostfix;

        String matchingScheme = null;
        String replacementScheme = null;

        if (url.startsWith(secureScheme)) {
            matchingScheme = secureScheme;
            replacementScheme = "https";
        } else if (url.startsWith(httpScheme)) {
            matchingScheme = httpScheme;
            replacementScheme = "http";
        } else if (url.startsWith(bareScheme)) {
            // The bare scheme maps to http, like the -http form.
            matchingScheme = bareScheme;
            replacementScheme = "http";
        }

        String newUrl = null;

        if (matchingScheme != null) {
            newUrl = replacementScheme + schemePostfix + url.replace(matchingScheme, "");
        }

        return newUrl;
    }
}
