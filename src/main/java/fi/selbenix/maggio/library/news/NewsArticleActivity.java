/*
 * Shows, page by page, the articles of the NewsResponse passed in the intent, through
 * NewsPagerAdapter. The start page comes from saved state when the activity is recreated,
 * otherwise from the intent's position extra, otherwise 0. Link clicks from the adapter's web
 * views go to an external URL opener, and the adapter is told when the activity is destroyed.
 */
package fi.selbenix.maggio.library.news;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import fi.selbenix.richiekit.CommonIntentLauncher;

public class NewsArticleActivity extends Activity implements NewsPagerAdapter.WebViewListener {
    public static final String KEY_POSITION = "position";
    public static final String KEY_RESPONSE = "response";

    private ViewPager mViewPager;
    private NewsPagerAdapter mNewsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPager = new ViewPager(this);
        final NewsResponse newsResponse = getIntent().getParcelableExtra(KEY_RESPONSE);
        // With no response or no article list, the activity closes at once. mNewsPagerAdapter then
        // stays null, which onDestroy checks for.
        if (newsResponse == null || newsResponse.articles == null) {
            finish();
        } else {
            mNewsPagerAdapter = new NewsPagerAdapter(this, this);
            mNewsPagerAdapter.setArticlesWithResponse(newsResponse);
            mViewPager.setAdapter(mNewsPagerAdapter);
            setContentView(mViewPager);
            // Runs after setAdapter, because ViewPager ignores setCurrentItem while it has no
            // adapter.
            setStartPosition(mViewPager, savedInstanceState);
        }
    }

    private void setStartPosition(ViewPager viewPager, Bundle savedInstanceState) {
        int savedPosition;
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt(KEY_POSITION, -1);
        } else {
            savedPosition = -1;
        }
        // -1 means no position was saved. A saved 0 is valid and wins over the intent. For
        // example, after a rotation while on page 3, page 3 is restored instead of the intent's
        // position.
        final int startPosition = savedPosition >= 0 ? savedPosition : getIntent().getIntExtra(KEY_POSITION, 0);
        viewPager.setCurrentItem(startPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mViewPager != null) {
            final int currentPosition = mViewPager.getCurrentItem();
            outState.putInt(KEY_POSITION, currentPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (mNewsPagerAdapter != null) {
            mNewsPagerAdapter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLinkClicked(String url) {
        CommonIntentLauncher.openUrl(url, this);
    }
}
