// Stand-in for the Crosswalk web runtime (a renderer, not rebuilt here): a platform WebView that
// takes Crosswalk's calls and passes the WebView's client callbacks on to the Crosswalk clients.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
    private XWalkResourceClient mResourceClient;
    private XWalkUIClient mUIClient;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, Activity activity) {
        super(context);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mResourceClient != null) {
                    mResourceClient.onProgressChanged(XWalkView.this, newProgress);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return mUIClient != null && mUIClient.onConsoleMessage(XWalkView.this, consoleMessage.message(),
                        consoleMessage.lineNumber(), consoleMessage.sourceId(),
                        XWalkUIClient.ConsoleMessageType.valueOf(consoleMessage.messageLevel().name()));
            }
        });
    }

    /**
     * Loads the content with the url as its base when content is given, otherwise the url itself.
     */
    public void load(String url, String content) {
        if (content != null) {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        } else {
            loadUrl(url);
        }
    }

    /**
     * The mode is ignored here, so this is always a plain WebView reload, while Crosswalk's
     * reload(int) can also reload while bypassing the cache.
     */
    public void reload(int mode) {
        reload();
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mResourceClient.onLoadFinished(XWalkView.this, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return mResourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mResourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }
        });
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }
}
