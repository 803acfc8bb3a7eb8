/*
 * Delivers tab configurations to an UpdateListener, preferring the user profile's app
 * configuration. The constructor and every app config update push that configuration whenever it
 * is non-null. When the profile has none, updateFromDatabase builds tabs from cursor rows, orders
 * them by the profile's product sort order and pushes that list instead.
 */
package fi.selbenix.maggio.library.model;

import android.database.Cursor;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabConfigurationProvider implements UserProfile.AppConfigListener
{

    public interface UpdateListener
    {
        void onTabConfigurationUpdated(TabConfiguration[] tabConfigurations);
    }

    private final UserProfile mUserProfile;
    private final UpdateListener mUpdateListener;

    /**
     * Registers for app config updates and then pushes any configuration the profile already
     * holds. The listener may therefore be called before the constructor returns.
     */
    public TabConfigurationProvider(UserProfile userProfile, UpdateListener updateListener)
    {
        mUserProfile = userProfile;
        mUserProfile.addAppConfigListener(this);

        mUpdateListener = updateListener;
        updateFromUserProfile();
    }

    public void updateFromDatabase(Cursor cursor)
    {
        // A profile configuration takes priority, so database rows are dropped once the profile
        // has one.
        if (getUserProfileTabConfigurations() != null)
        {
            Log.debug("Tab configuration exists, ignoring.");
        }
        else
        {
            // Rewinds to before the first row, so every row is read whatever position the cursor
            // was left at.
            cursor.moveToPosition(-1);
            List<TabConfiguration> tabs = new ArrayList<>();
            while (cursor.moveToNext())
            {
                TabConfiguration tabConfiguration = new TabConfiguration();
                // Column 0 holds the product tag and column 1 the tab name.
                tabConfiguration.name = cursor.getString(1);
                tabConfiguration.productTag = cursor.getString(0);
                tabs.add(tabConfiguration);
            }
            String[] productSortOrder = mUserProfile.getProductSortOrder();
            if (productSortOrder != null)
            {
                sortTabs(tabs, productSortOrder);
            }
            TabConfiguration[] tabConfigurations = tabs.toArray(new TabConfiguration[tabs.size()]);
            mUpdateListener.onTabConfigurationUpdated(tabConfigurations);
        }
    }

    private void sortTabs(List<TabConfiguration> tabConfigurations, final String[] productSortOrder)
    {
        Log.debug("sortProducts: " + Arrays.toString(productSortOrder));
        // Tags found in the order sort by their index, and a found tag sorts ahead of a missing
        // one. When the first tag is missing the result is 1. With order b, a and tags a, b, c,
        // the result is b, a, c.
        Collections.sort(tabConfigurations, new Comparator<TabConfiguration>() {
            @Override
            public int compare(TabConfiguration dataA, TabConfiguration dataB) {
                int ret = 1;
                String tagA = dataA.productTag;
                String tagB = dataB.productTag;
                int indexA = indexOfTag(productSortOrder, tagA);
                if (indexA != -1)
                {
                    int indexB = indexOfTag(productSortOrder, tagB);
                    if (indexB == -1) ret = -1;
                    else if (indexA < indexB) ret = -1;
                    else if (indexA > indexB) ret = 1;
                    else ret = 0;
                }
                return ret;
            }
        });
    }

    private int indexOfTag(String[] productSortOrder, String tag) {
        // Returns the first matching position, or -1 if there is none. Entries of the order must
        // be non-null, since equals is called on them, while a null tag simply matches nothing.
        int index = -1;
        for (int i = 0; i < productSortOrder.length; i++) {
            if (productSortOrder[i].equals(tag)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void updateFromUserProfile()
    {
        // A null configuration sends no update, so this call does not replace tabs delivered
        // earlier.
        TabConfiguration[] tabConfigurations = mUserProfile.getTabConfigurations();
        if (tabConfigurations != null)
        {
            mUpdateListener.onTabConfigurationUpdated(tabConfigurations);
        }
    }

    private TabConfiguration[] getUserProfileTabConfigurations()
    {
        return mUserProfile.getTabConfigurations();
    }

    @Override
    public void onAppConfigUpdated()
    {
        updateFromUserProfile();
    }
}
