/*
 * Shows a web page for a tab through a WebViewWrapper, with the tab's URL and sequence number
 * carried in the fragment arguments. newInstance stores them, onCreate reads them back, and
 * onCreateView builds a fresh wrapper and starts loading. onResume, onPause and onDestroy pass
 * visibility changes and disposal on to that wrapper. matches and getPosition let callers find the
 * fragment that belongs to a TabConfiguration.
 */
package fi.selbenix.maggio.library.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.ads.WebViewWrapper;
import fi.selbenix.maggio.library.model.TabConfiguration;

import org.xwalk.core.XWalkPreferences;

public class WebFragment extends Fragment implements TabConfigEquality {
    private static final String KEY_CONTENT_URL = "contenturl";
    private static final String KEY_POSITION = "position";

    private String mContentUrl;
    private int mPosition;

    private WebViewWrapper mWebViewWrapper;

    /**
     * Values go into the arguments Bundle rather than fields, because the arguments are restored
     * when the system recreates the fragment.
     */
    public static WebFragment newInstance(String contentUrl, int sequenceNumber) {
        WebFragment wf = new WebFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTENT_URL, contentUrl);
        args.putInt(KEY_POSITION, sequenceNumber);
        wf.setArguments(args);
        return wf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mContentUrl = args.getString(KEY_CONTENT_URL);
        mPosition = args.getInt(KEY_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW, true);
        } catch (Throwable ignore){
            // Any failure while setting the Crosswalk preference is ignored.
        }

        // onCreateView can run again for the same fragment when its view is rebuilt, so the
        // earlier wrapper is disposed before it is replaced.
        if (mWebViewWrapper != null) {
            mWebViewWrapper.dispose();
        }
        mWebViewWrapper = new WebViewWrapper(getActivity(), true, false, null);

        // With a null URL the wrapper's view is still returned, but nothing is loaded.
        if (mContentUrl != null) {
            mWebViewWrapper.loadUrl(mContentUrl);
        }

        return mWebViewWrapper.getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mWebViewWrapper != null) {
            mWebViewWrapper.didAppear();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWebViewWrapper != null) {
            mWebViewWrapper.didDisappear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWebViewWrapper != null) {
            mWebViewWrapper.dispose();
            // Setting the wrapper to null makes the later visibility checks skip a wrapper that
            // has already been disposed.
            mWebViewWrapper = null;
        }
    }

    // TabConfigEquality

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean matches(TabConfiguration tabConfiguration) {
        // A fragment without a URL never matches any tab.
        return mContentUrl != null && mContentUrl.equals(tabConfiguration.contentUrl);
    }
}
