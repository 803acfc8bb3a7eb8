/*
 * Exposes three postMessage overloads to page JavaScript in a platform WebView, each passing its
 * arguments unchanged to the inherited postMessageOnUiThread.
 */
package fi.selbenix.ads;

import android.webkit.JavascriptInterface;

public class WebViewJavascriptInterface extends RichieJavascriptInterface {
    /**
     * On API 17 and later, WebView lets the page call only methods that carry this annotation.
     */
    @JavascriptInterface
    public void postMessage(String jsonData) {
        postMessageOnUiThread(jsonData);
    }

    @JavascriptInterface
    public void postMessage(String base, String parameters) {
        postMessageOnUiThread(base, parameters);
    }

    @JavascriptInterface
    public void postMessage(String base, String parameters, String callbackId) {
        postMessageOnUiThread(base, parameters, callbackId);
    }
}
