package fi.selbenix.maggio.reader.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A PagerAdapter whose pages are framework Fragments, as the support library's
 * FragmentStatePagerAdapter does it: a page's fragment is made when the page is instantiated and
 * removed when it is destroyed, keeping only its saved state, which is given back to the fragment
 * made for that page the next time.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    /**
     * Saved states and fragments are both indexed by page position; either list may be shorter
     * than the page count, and a missing entry means none.
     */
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<>();
    private final ArrayList<Fragment> mFragments = new ArrayList<>();

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /** @return A new fragment for the page at position. */
    public abstract Fragment getItem(int position);

    /** @return The fragment of the page at position while it is instantiated, else null. */
    protected Fragment getFragment(int position) {
        // A position past the end of the list has never held a fragment, so it counts as empty.
        return position < mFragments.size() ? mFragments.get(position) : null;
    }

    /** @return The number of page slots, some of which may hold no fragment. */
    protected int getFragmentCount() {
        return mFragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getFragment(position);
        // A page that is already instantiated keeps its fragment, and no transaction is begun.
        if (fragment != null) {
            return fragment;
        }
        // One transaction collects every add and remove until finishUpdate commits it.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        // The saved state has to be set while the fragment is new, before the transaction adds it.
        if (position < mSavedState.size() && mSavedState.get(position) != null) {
            fragment.setInitialSavedState(mSavedState.get(position));
        }
        // Pads with nulls so that set(position) is in range.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        // saveFragmentInstanceState needs an added fragment; one whose add is still pending has
        // nothing saved.
        mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        // The page was instantiated, so the list already reaches position.
        mFragments.set(position, null);
        mCurTransaction.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Committed at once so the pages' views are in the container when the pager measures
            // and lays them out right after populate.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the fragment, and its view is the page.
        return ((Fragment) object).getView() == view;
    }
}
