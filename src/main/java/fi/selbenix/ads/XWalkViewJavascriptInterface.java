/*
 * Crosswalk bridge with one- and three-argument postMessage methods, marked with Crosswalk's
 * annotation and forwarding unchanged to the inherited postMessageOnUiThread.
 */
package fi.selbenix.ads;

import org.xwalk.core.JavascriptInterface;

public class XWalkViewJavascriptInterface extends RichieJavascriptInterface {
    @JavascriptInterface
    public void postMessage(String jsonData) {
        postMessageOnUiThread(jsonData);
    }

    @JavascriptInterface
    public void postMessage(String base, String parameters, String callbackId) {
        postMessageOnUiThread(base, parameters, callbackId);
    }
}
