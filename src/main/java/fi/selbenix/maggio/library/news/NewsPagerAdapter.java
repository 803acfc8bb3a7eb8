package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Paging adapter that enables swiping between articles. For each article, a WebView is created that
 * either displays the article Url or the full HTML content.
 */
public class NewsPagerAdapter extends PagerAdapter {

    /**
     * Holders of live web views; the deferred loads check this set to skip items destroyed before
     * they ran.
     */
    private final Set<WebViewHolder> mWebViewHolders = new HashSet<>();
    private final Context mContext;
    private final DateFormatter mDateFormatter;
    private List<NewsArticle> mArticles = new ArrayList<>();
    private final WebViewListener mWebViewListener;
    private final String mCssInjectionGuid;

    private String mCssForFullHtmlContent;
    /**
     * Updated by setPrimaryItem to the page currently shown.
     */
    int mPosition;

    /**
     * Default Constructor.
     * @param context The device context used to retrieve resources.
     * @param webViewListener Listener that get informed when a user clicked on a link.
     */
    public NewsPagerAdapter(Context context, WebViewListener webViewListener) {
        mContext = context;
        mWebViewListener = webViewListener;
        mDateFormatter = new DateFormatter(DateFormat.is24HourFormat(context));
        // Random per adapter so the injected style element id does not clash with ids in the
        // loaded page.
        mCssInjectionGuid = UUID.randomUUID().toString();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are recreated on every data change so they show the current articles.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Items for missing articles are null, so only real web views are destroyed and removed.
        if (object instanceof XWalkView) {
            XWalkView webView = (XWalkView)object;
            webView.onDestroy();
            WebViewHolder webViewHolder = getHolderForWebView(webView);
            mWebViewHolders.remove(webViewHolder);
            container.removeView(webView);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mPosition = position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        XWalkView webView;
        // Returns null when the position has no article; destroyItem tolerates this.
        if (position >= mArticles.size()) {
            Log.error("No article for this position.");
            webView = null;
        } else {
            NewsArticle article = mArticles.get(position);
            final WebViewHolder webViewHolder;
            if (article.shouldBeLoadedFromLink()) {
                webViewHolder = createWebView(true);
                loadLinkAfterDelay(webViewHolder, article.link);
            } else {
                webViewHolder = createWebView(false);
                String html = NewsArticleHtmlRenderer.renderHtml(article, mDateFormatter, mCssForFullHtmlContent);
                loadHtmlAfterDelay(webViewHolder, html);
            }
            // Must be added before the deferred load runs, or the load is skipped.
            mWebViewHolders.add(webViewHolder);
            container.addView(webViewHolder.webView);
            webView = webViewHolder.webView;
        }
        return webView;
    }

    private void loadLinkAfterDelay(final WebViewHolder webViewHolder, final String link) {

        // Defers the loading to a later message loop pass; skipped if the item was destroyed meanwhile.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mWebViewHolders.contains(webViewHolder)) {
                    webViewHolder.webView.load(link, null);
                }
            }
        }, 0);
    }

    private void loadHtmlAfterDelay(final WebViewHolder webViewHolder, final String html) {

        // Defers the loading to a later message loop pass; skipped if the item was destroyed meanwhile.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mWebViewHolders.contains(webViewHolder)) {
                    webViewHolder.webView.load(null, html);
                }
            }
        }, 0);
    }

    private WebViewHolder createWebView(final boolean isArticleLoadedFromLink) {
        XWalkView webView = new XWalkView(mContext);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // One pixel padding on every side of the web view.
        webView.setPadding(1, 1, 1, 1);

        final WebViewHolder webViewHolder = new WebViewHolder(webView);

        webView.setResourceClient(new XWalkResourceClient(webView) {

            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                // Runs on every progress change, so the script checks for its element id to inject
                // the CSS only once per page.
                if (isArticleLoadedFromLink) {

                    // Injects the feed's CSS into the loaded page once, marked with a unique element id.
                    String injectCssJavaScript =
                            "var head = document.getElementsByTagName('head')[0];" +
                            "if (head && !document.getElementById('" + mCssInjectionGuid + "')) {" +
                                    "var styleNode = document.createElement('style');" +
                                    "styleNode.id = '" + mCssInjectionGuid + "';" +
                                    "styleNode.type = \"text/css\";" +
                                    "var styleText = document.createTextNode('" + escapeJavaScriptString(mCssForFullHtmlContent) + "');" +
                                    "styleNode.appendChild(styleText);" +
                                    "head.appendChild(styleNode); " +
                            "}";
                    view.evaluateJavascript(injectCssJavaScript, null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // For link articles the first navigation is the article page itself and is let
                // through; every later navigation goes to the listener instead of loading in the
                // web view.
                if (isArticleLoadedFromLink && !webViewHolder.initialUrlLoaded) {
                    webViewHolder.initialUrlLoaded = true;
                    return false;
                }
                mWebViewListener.onLinkClicked(url);
                return true;
            }
        });
        return webViewHolder;
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     * Returns null for null input.
     */
    private static String escapeJavaScriptString(String value) {
        // A null value is concatenated into the script as the text null.
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\'':
                    builder.append("\\'");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                // Line and paragraph separators end a JavaScript string literal just like
                // newlines, so they are escaped too.
                case '\u2028':
                    builder.append("\\u2028");
                    break;
                case '\u2029':
                    builder.append("\\u2029");
                    break;
                default:
                    builder.append(c);
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Sets the article data using a {@link NewsResponse} data object.
     * @param newsResponse Response from the server containing a new articles etc.
     */
    public void setArticlesWithResponse(NewsResponse newsResponse) {
        // Missing articles or configuration keep the previous values instead of clearing them.
        if (newsResponse.articles != null) {
            mArticles = Arrays.asList(newsResponse.articles);
        }
        if (newsResponse.configuration != null) {
            mCssForFullHtmlContent = newsResponse.configuration.cssForFullHtmlContent;
        }
        notifyDataSetChanged();
    }

    /**
     * Has to be called when the adapter is destroyed. Invokes the WebView onDestroy for each used
     * WebView.
     */
    public void onDestroy() {
        // Does not clear the set; the web views are only destroyed.
        for (WebViewHolder webViewHolder : mWebViewHolders) {
            webViewHolder.webView.onDestroy();
        }
    }

    /**
     * Linear search by identity; returns null if the view is not tracked.
     */
    private WebViewHolder getHolderForWebView(XWalkView webView) {
        for (WebViewHolder webViewHolder : mWebViewHolders) {
            if (webView == webViewHolder.webView) {
                return webViewHolder;
            }
        }
        return null;
    }

    private class WebViewHolder {

        final XWalkView webView;
        boolean initialUrlLoaded;

        WebViewHolder(XWalkView webView) {
            this.webView = webView;
        }
    }

    /**
     * A listener that is used to inform when a link has been clicked.
     */
    public interface WebViewListener {

        /**
         * Called when a user has clicked on a link in the news article.
         * @param url clicked URL
         */
        void onLinkClicked(String url);
    }
}
