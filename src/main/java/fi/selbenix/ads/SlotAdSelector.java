/*
 * Hosts the ad selector script in a WebView. Calls from Java become javascript: URLs that call
 * methods on the page's global as object. Replies come back through the richieAndroid JavaScript
 * interface as a base name and an argument string, which are forwarded to the listener. The
 * listener's onFirstLoadFinished is the point from which injection and the other calls can be
 * made.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.selbenix.richiekit.Log;

import org.json.JSONObject;

class SlotAdSelector {
    public interface Listener {
        void onFirstLoadFinished(SlotAdSelector slotAdSelector);
        void onMessageReceived(String base, String parameters);
    }

    private final WebView mWebView;

    public SlotAdSelector(WebView webView, Listener listener) {
        mWebView = webView;
        initWebView(mWebView, listener);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView(WebView webView, final Listener listener) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebViewJavascriptInterface() {
            @Override
            public void messageReceived(final String base, final String arguments) {
                listener.onMessageReceived(base, arguments);
            }
        }, "richieAndroid");
        // The blank document gives the script a page to run in, and its load completion starts the
        // manager's restore path.
        webView.loadData("<!doctype html><html><body></body></html>", "text/html", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.debug(url);
                // Page-finished notifications whose URL contains javascript are ignored, so the
                // javascript: calls made later are not taken as the first load.
                if (!url.contains("javascript")) {
                    listener.onFirstLoadFinished(SlotAdSelector.this);
                }
            }
        });
    }

    public void injectAdSelector(String adSelectorJavascript) {
        Log.debug("Injecting ad selector.");

        // The script runs first and then the as object is created. Every other method here calls
        // as, so this must come before them.
        mWebView.loadUrl("javascript:" + adSelectorJavascript);
        mWebView.loadUrl("javascript:var as = new AdSelector();");
    }

    public void setState(String state) {
        mWebView.loadUrl("javascript:as.initWithState(" + JSONObject.quote(state) + ")");
    }

    public void enableAd(String identifier) {
        Log.debug("Enabling ad: " + identifier);
        mWebView.loadUrl("javascript:as.enableAd(" + JSONObject.quote(identifier) + ")");
    }

    public void getAdList() {
        mWebView.loadUrl("javascript:as.getAdList()");
    }

    /**
     * For example, slot top, userInfo {"a":1} and alwaysReturnAd true give
     * as.getAd({"slotName":"top", "params":"{\"a\":1}"}, true). The user info is passed as a
     * quoted string, not as an object.
     */
    public void getAd(String slot, String userInfo, boolean alwaysReturnAd) {
        Log.debug("slot: " + slot + ", userInfo: " + userInfo);
        String arguments = "{\"slotName\":\"" + slot + "\"";
        if (userInfo != null) {
            arguments += ", \"params\":" + JSONObject.quote(userInfo);
        }
        arguments += "}";
        if (alwaysReturnAd) {
            arguments += ", true";
        }
        mWebView.loadUrl("javascript:as.getAd(" + arguments + ")");
    }

    /**
     * After reporting the display, the state is requested so the updated state comes back as a
     * getState message.
     */
    public void adDidDisplay(String adIdentifier, String slotName) {
        Log.debug(adIdentifier + ", " + slotName);
        mWebView.loadUrl("javascript:as.didShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " + JSONObject.quote(slotName) + ")");
        getState();
    }

    public void adDidNotDisplay(String adIdentifier, String slotName) {
        Log.debug(adIdentifier + ", " + slotName);
        mWebView.loadUrl("javascript:as.didNotShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " + JSONObject.quote(slotName) + ")");
    }

    private void getState() {
        mWebView.loadUrl("javascript:as.getState()");
    }
}
