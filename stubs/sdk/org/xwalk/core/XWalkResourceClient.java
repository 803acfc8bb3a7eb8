// Stand-in for the Crosswalk web runtime (a renderer, not rebuilt here): the page-load callbacks
// that XWalkView passes on from its WebViewClient and WebChromeClient.
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }
}
