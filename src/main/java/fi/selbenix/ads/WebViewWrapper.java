/*
 * Hides the choice between the platform WebView and the Crosswalk XWalkView behind one API. When
 * the constructor returns, exactly one of mWebView and mXWalkView is non-null, and each public
 * method acts on whichever one is set. Crosswalk is used only when the caller asks for it, its
 * classes are present and the device is below Android N; if building it fails, a WebView is built
 * instead. configureJavascriptInterface and configureWebViewClients adapt each backend's bridge
 * and callbacks to the two backend-neutral interfaces declared at the end.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fi.selbenix.richiekit.Log;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebViewWrapper {
    private WebView mWebView;
    private XWalkView mXWalkView;

    /**
     * Read on every touch and every double tap, so it can be set or cleared at any time. Only the
     * WebView backend detects double taps.
     */
    private DoubleTapListener mDoubleTapListener;
    private final String mBasePath;

    /**
     * Checks for the Crosswalk class by reflection. On Android N and later it returns false
     * without checking.
     */
    public static boolean isCrosswalkInApp() {
        if (!shouldDisableCrosswalk()) {
            try {
                Class.forName("org.xwalk.core.XWalkView");
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        return false;
    }

    private static boolean shouldDisableCrosswalk() {
        // Android N is API level 24.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public WebViewWrapper(Context context, boolean enableCrosswalk, boolean clearCache, String basePath) {
        mBasePath = basePath;

        if (shouldDisableCrosswalk()) {
            enableCrosswalk = false;
        }

        // enableCrosswalk may have been forced to false above. If the Crosswalk classes are
        // absent, initCrosswalk is skipped and mXWalkView stays null.
        if (enableCrosswalk && isCrosswalkInApp()) {
            initCrosswalk(context, clearCache);
        }

        // Covers three cases: Crosswalk not wanted, not present, or failed to construct.
        if (!enableCrosswalk || mXWalkView == null) {
            initWebView(context);
        }
    }

    private void initCrosswalk(Context context, boolean clearCache) {
        try {
            final Activity activity;
            // XWalkView gets the Activity only when the context is one; otherwise it gets null.
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else {
                activity = null;
            }

            mXWalkView = new XWalkView(context, activity);
        } catch (Throwable t) {
            Log.error(t);
            mXWalkView = null;
        }

        if (mXWalkView != null) {
            mXWalkView.setHorizontalScrollBarEnabled(false);
            mXWalkView.getSettings().setSupportZoom(false);
            if (clearCache) {
                mXWalkView.clearCache(true);
            }

            mWebView = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(Context context) {
        mWebView = new WebView(context) {
            // Each WebView has its own detector, and it receives touches only while a double-tap
            // listener is set.
            private GestureDetector mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());

            // Unfortunately there's no corresponding onDoubleTapListener interface for WebView
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (mDoubleTapListener != null) {
                    mGestureDetector.onTouchEvent(event);
                }

                // The event always reaches the WebView as well, so double-tap detection never
                // swallows scrolling or clicks.
                return super.onTouchEvent(event);
            }
        };
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        mXWalkView = null;

        // Installs an empty chrome client. configureWebViewClients later replaces it with one that
        // forwards console and progress events.
        configureWebChromeClient();
    }

    public View getView() {
        // Returns whichever backend was built, for the caller to put in a layout.
        return mWebView != null ? mWebView : mXWalkView;
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    public void loadUrl(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        } else if (mXWalkView != null) {
            mXWalkView.load(url, null);
        }
    }

    public void refresh() {
        if (mWebView != null) {
            mWebView.reload();
        } else if (mXWalkView != null) {
            mXWalkView.reload(1);
        }
    }

    public void evaluateJavascript(String javascript) {
        if (mWebView != null) {
            // On WebView the script runs through a javascript: URL, and its result is discarded.
            mWebView.loadUrl("javascript:" + javascript);
        } else if (mXWalkView != null) {
            mXWalkView.evaluateJavascript(javascript, null);
        }
    }

    public void evaluateJavascript(String javascript, ValueCallback<String> callback) {
        // Crosswalk is tried first. WebView.evaluateJavascript exists only from KitKat (API 19),
        // so on older devices the script runs through a javascript: URL and the callback is never
        // called.
        if (mXWalkView != null) {
            mXWalkView.evaluateJavascript(javascript, callback);
        } else if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(javascript, callback);
        } else if (mWebView != null) {
            Log.warn("Evaluating script without value callback since this version of Android is too old.");
            mWebView.loadUrl("javascript:" + javascript);
        }
    }

    public void didAppear() {
        // Timers and visibility are handled only for Crosswalk; with a WebView this method and
        // didDisappear do nothing.
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
    }

    public void didDisappear() {
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
    }

    public void dispose() {
        // For a WebView, dispose only stops loading; a Crosswalk view is destroyed with onDestroy.
        if (mWebView != null) {
            mWebView.stopLoading();
        } else if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
    }

    private void configureWebChromeClient() {
        if (mWebView != null) {
            mWebView.setWebChromeClient(new WebChromeClient() {});
        }
    }

    @SuppressLint({ "AddJavascriptInterface", "JavascriptInterface" })
    public void addJavascriptInterface(Object object, String name) {
        // Registers the object as it is, so its exposed methods must carry the annotation of the
        // active backend.
        if (mWebView != null) {
            mWebView.addJavascriptInterface(object, name);
        } else if (mXWalkView != null) {
            mXWalkView.addJavascriptInterface(object, name);
        }
    }

    @SuppressLint("AddJavascriptInterface")
    public void configureJavascriptInterface(final JavascriptInterface javascriptInterface) {
        // The page reaches the bridge under this global name, for example
        // RichieAndroidJSI.postMessage(...).
        final String name = "RichieAndroidJSI";

        if (mWebView != null) {
            // Each backend gets the subclass whose postMessage methods carry that backend's
            // annotation, and both override messageReceived to call the caller's callback.
            final WebViewJavascriptInterface webViewJavascriptInterface = new WebViewJavascriptInterface() {
                @Override
                protected void messageReceived(String base, String parameters, String callbackId) {
                    javascriptInterface.messageReceived(base, parameters, callbackId);
                }
            };

            mWebView.addJavascriptInterface(webViewJavascriptInterface, name);
        } else if (mXWalkView != null) {
            final XWalkViewJavascriptInterface xWalkViewJavascriptInterface = new XWalkViewJavascriptInterface() {
                @Override
                protected void messageReceived(String base, String parameters, String callbackId) {
                    javascriptInterface.messageReceived(base, parameters, callbackId);
                }
            };

            mXWalkView.addJavascriptInterface(xWalkViewJavascriptInterface, name);
        }
    }

    /**
     * Backend-neutral receiver for bridge messages, which arrive as base, parameters and
     * callbackId.
     */
    public interface JavascriptInterface {
        void messageReceived(String base, String parameters, String callbackId);
    }

    public void configureWebViewClients(final WebViewClient webViewClient) {
        // On a WebView this replaces the empty chrome client set in initWebView.
        if (mWebView != null) {
            mWebView.setWebViewClient(new android.webkit.WebViewClient() {
                @Override
                public void onPageFinished(android.webkit.WebView view, String url) {
                    webViewClient.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                    return webViewClient.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                    webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    postConsoleMessage(mWebView, consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), webViewClient);
                    // Returning true marks the message as handled, so it goes only to the caller's
                    // client.
                    return true;
                }

                @Override
                public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                    webViewClient.onProgressChanged(view, newProgress);
                }
            });
        } else if (mXWalkView != null) {
            // Crosswalk splits the same events between a resource client and a UI client. Each one
            // calls the same WebViewClient method as the matching WebView callback.
            mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView) {
                @Override
                public void onLoadFinished(XWalkView view, String url) {
                    webViewClient.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                    return webViewClient.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                    webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onProgressChanged(XWalkView view, int progressInPercent) {
                    webViewClient.onProgressChanged(view, progressInPercent);
                }
            });
            mXWalkView.setUIClient(new XWalkUIClient(mXWalkView) {
                @Override
                public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
                    postConsoleMessage(view, message, lineNumber, sourceId, webViewClient);
                    return true;
                }
            });
        }
    }

    private void postConsoleMessage(View view, String message, int lineNumber, String sourceId, WebViewClient webViewClient) {
        String sourceIdTail;

        if (TextUtils.isEmpty(sourceId)) {
            sourceIdTail = "UNKNOWN";
        } else {
            try {
                final String[] splitPath;
                if (mBasePath != null) {
                    // mBasePath is used as a regular expression, so a character such as '.'
                    // matches any character, and an invalid pattern throws into the catch below.
                    splitPath = sourceId.split(mBasePath + "/");
                } else {
                    splitPath = sourceId.split("/");
                }
                // A sourceId made only of separators splits into an empty array; the index error
                // is caught and the full sourceId is used instead.
                sourceIdTail = splitPath[splitPath.length - 1];
            } catch (Exception ignored) {
                sourceIdTail = sourceId;
            }
        }

        message = "[" + sourceIdTail + ":" + lineNumber + "] " + message;
        webViewClient.onConsoleMessage(view, message);
    }

    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Returns true only when a listener took the double tap, so the detector treats it as
            // consumed.
            if (mDoubleTapListener != null) {
                mDoubleTapListener.onDoubleTap(event);
                return true;
            }

            return false;
        }
    }

    /**
     * Backend-neutral callbacks. The View argument is the active WebView or XWalkView.
     */
    public interface WebViewClient {
        void onPageFinished(View webView, String url);
        boolean shouldOverrideUrlLoading(View webView, String url);
        void onReceivedError(View webView, int errorCode, String description, String failingUrl);
        void onProgressChanged(View webView, int progress);
        void onConsoleMessage(View webView, String message);
    }
}
