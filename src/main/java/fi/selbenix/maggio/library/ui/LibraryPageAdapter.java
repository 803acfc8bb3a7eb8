/*
 * Feeds a ViewPager with one page per TabConfiguration, followed by two fixed pages, My Library
 * and Settings, at positions count-2 and count-1. setTabConfigurations swaps the array, has the
 * pager refresh and then calls the Callbacks listener. getItem builds fragments, while
 * getItemPosition and getItemId decide which existing fragments survive a swap. A TabTitleProvider
 * built in the constructor gives SlidingTabLayout header views keyed by the same positions.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.NewsFragment;
import fi.selbenix.maggio.library.ui.view.SlidingTabLayout;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.richiekit.Log;

import java.util.Arrays;

public class LibraryPageAdapter extends FragmentPagerAdapter {

    /**
     * Receives onPagesChanged after every setTabConfigurations call, with true only when the new
     * array differs from the old one.
     */
    interface Callbacks {
        void onPagesChanged(boolean contentChanged);
    }

    /**
     * Offset added to configured-tab positions in getItemId; it grows by the old array length on
     * each content change, so new tab fragments do not reuse an id held by a fragment of the
     * previous configuration.
     */
    private int mItemIdentifierStart = 0;
    private TabConfiguration[] mTabConfigurations;
    private final LocaleContext mLocaleContext;
    private final Callbacks mListener;
    private final Context mContext;
    private final SlidingTabLayout.TabTitleProvider mTabTitleProvider;

    public LibraryPageAdapter(LocaleContext localeContext,
                              FragmentManager fragmentManager,
                              Context context,
                              Callbacks listener) {
        super(fragmentManager);
        mLocaleContext = localeContext;
        mListener = listener;
        mContext = context;
        mTabTitleProvider = new SlidingTabLayout.TabTitleProvider() {
            @Override
            public View getTitleView(int position) {
                return getViewForIndex(position);
            }

            @Override
            public boolean isSeparated(int position) {
                // Only the My Library tab, the first of the two fixed tabs, is reported as
                // separated.
                return position == getCount() - 2;
            }
        };
    }

    /**
     * Only re-notifies the pager; the tab array is kept, and an IllegalStateException thrown by
     * the notification is swallowed.
     */
    public void clear() {
        try {
            notifyDataSetChanged();
        } catch (IllegalStateException ignored) {
        }
    }

    public TabConfiguration[] getTabConfigurations() {
        return mTabConfigurations;
    }

    public SlidingTabLayout.TabTitleProvider getTabTitleProvider() {
        return mTabTitleProvider;
    }

    public void setTabConfigurations(TabConfiguration[] tabConfigurations) {
        // Arrays.equals treats two nulls as equal and otherwise compares element by element, so
        // re-applying an equal configuration keeps item ids unchanged. Example: three old tabs
        // replaced by different ones move mItemIdentifierStart from 0 to 3, so the new tabs get
        // ids 3, 4 and so on.
        boolean contentChanged = !Arrays.equals(mTabConfigurations, tabConfigurations);
        int oldLength = (mTabConfigurations != null) ? mTabConfigurations.length : 0;
        if (contentChanged) {
            mItemIdentifierStart += oldLength;
        }

        mTabConfigurations = tabConfigurations;
        notifyDataSetChanged();

        mListener.onPagesChanged(contentChanged);
    }

    // BEGIN FragmentPagerAdapter Overrides //
    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        // Fixed pages are checked first. For a configured tab, the first non-null of
        // mainProductTags, newsFeedConfig and contentUrl decides the fragment type, with
        // SingleProductFragment as the fallback, and the tab index i is handed to each.
        if (i == getCount() - 2) {
            fragment = MyLibraryFragment.newInstance();
        } else if (i == getCount() - 1) {
            fragment = SettingsPageFragment.newInstance();
        } else if (mTabConfigurations != null) {
            TabConfiguration tabConfig = mTabConfigurations[i];
            if (tabConfig.mainProductTags != null) {
                String newsFeedUrl = null;
                if (tabConfig.newsFeedConfig != null) {
                    newsFeedUrl = tabConfig.newsFeedConfig.url;
                }
                fragment = LatestIssuesFragment.newInstance(tabConfig.mainProductTags, tabConfig.secondaryProductTags,
                    newsFeedUrl, i);
            } else if (tabConfig.newsFeedConfig != null) {
                fragment = NewsFragment.newInstance(tabConfig.newsFeedConfig.url, i, tabConfig.newsFeedConfig.isBigStyleEnabledForFirstArticle());
            } else if (tabConfig.contentUrl != null) {
                fragment = WebFragment.newInstance(tabConfig.contentUrl, i);
            } else {
                fragment = SingleProductFragment.newInstance(tabConfig.productTag, i);
            }
        }

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        int result;
        // Returning POSITION_NONE makes the pager destroy the fragment and ask getItem for a new
        // one. Fixed pages follow the count: with 3 tabs, My Library reports 3 and Settings 4. A
        // TabConfigEquality fragment keeps its stored position only while that position is in
        // range and the configuration there matches. With tabs loaded, any other fragment type
        // throws.
        if (object instanceof MyLibraryFragment) {
            result = getCount() - 2;
        } else if (object instanceof SettingsPageFragment) {
            result = getCount() - 1;
        } else if (mTabConfigurations == null || mTabConfigurations.length == 0) {
            Log.warn("asked for position of SingleProductFragment when no " +
                "products loaded?, fragment: " + object);
            result = PagerAdapter.POSITION_NONE;
        } else if (object instanceof TabConfigEquality) {
            TabConfigEquality tabConfigEquality = (TabConfigEquality)object;
            result = tabConfigEquality.getPosition();
            if (result >= mTabConfigurations.length) {
                Log.warn("Fragment does not have an associated tab configuration");
                result = PagerAdapter.POSITION_NONE;
            } else {
                TabConfiguration tabConfiguration = mTabConfigurations[result];
                if (!tabConfigEquality.matches(tabConfiguration)) {
                    result = PagerAdapter.POSITION_NONE;
                }
            }
        } else {
            throw new IllegalStateException("Fragment type not supported");
        }

        return result;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags and finds its fragments in the FragmentManager by this id. The
        // fixed pages get constant ids at the top of the long range and keep their fragments
        // across configuration swaps, while tab ids shift with mItemIdentifierStart.
        long result;
        if (position == getCount() - 1) {
            result = Long.MAX_VALUE;
        } else if (position == getCount() - 2) {
            result = Long.MAX_VALUE - 1;
        } else if (mTabConfigurations != null) {
            result = mItemIdentifierStart + position;
        } else {
            result = position;
        }

        return result;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence result;
        int length = getCount();
        if  (position == length - 2) {
            result = mLocaleContext.getString(R.string.ui_tab_title_mylib);
        } else if (position == length - 1) {
            result = mLocaleContext.getString(R.string.ui_menu_title_settings);
        } else if (mTabConfigurations == null || mTabConfigurations.length == 0) {
            result = null;
        } else {
            result = mTabConfigurations[position].name;
        }

        return result;
    }

    @Override
    public int getCount() {
        // The two fixed pages are always counted, so with no configurations the pager still shows
        // My Library and Settings.
        return (mTabConfigurations == null) ? 2 : mTabConfigurations.length + 2;
    }
    // END FragmentPagerAdapter Overrides //

    // Private //
    private View getViewForIndex(int i) {
        // Fixed tabs get icon ImageViews; configured tabs get an empty TextView from this method.
        View result;
        int length = getCount();
        Resources res = mContext.getResources();
        if (i == length - 2) {
            ImageView imageView = new ImageView(mContext);
            result = imageView;
            imageView.setImageDrawable(res.getDrawable(R.drawable.ic_archive_black_24dp));
        } else if (i == length - 1) {
            ImageView imageView = new ImageView(mContext);
            result = imageView;
            imageView.setImageDrawable(res.getDrawable(R.drawable.ic_settings_black_24dp));
        } else {
            result = new TextView(mContext);
        }

        return result;
    }
}
