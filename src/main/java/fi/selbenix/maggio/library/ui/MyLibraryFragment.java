/*
 * Shows the user's issues in a grid and switches, with a two-way toggle, between issues on the
 * device and issues only in the cloud. Toggling stores the choice in mSelectedView, then adjusts
 * the grid's choice mode and empty text. It then restarts the loader, whose onCreateLoader reads
 * the same field to pick the SQL selection over RemoteIssues, newest first. In the on-device view,
 * a long press starts a multi-choice action mode that can select all issues or remove the selected
 * issues' downloads. A global-layout listener re-registers itself after each layout and resizes
 * the bottom margin of the card wrapping the grid.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.view.MultiToggle;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MyLibraryFragment extends BaseIssuesFragment implements AdapterView.OnItemLongClickListener,
    UserProfile.AppConfigListener, MultiToggle.SelectionListener {

    public static final int VIEW_ON_DEVICE = 0;
    public static final int VIEW_IN_THE_CLOUD = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({VIEW_ON_DEVICE, VIEW_IN_THE_CLOUD})
    public @interface ViewType {
    }

    /**
     * Current toggle choice, one of the ViewType values. It starts on the device view and is read
     * by the loader, the long-click handler, the choice-mode update and the empty text.
     */
    private int mSelectedView = VIEW_ON_DEVICE;

    interface MyLibraryQuery {
        /**
         * The column order here defines the index constants below, so reordering or inserting a
         * column means renumbering them. deleteSelectedItems reads ID, GUID and PRODUCT_TAG
         * through those indices.
         */
        String[] PROJECTION = {
            "_id",
            "guid",
            "name",
            "published_at",
            "small_cover_image_url",
            "id",
            "small_cover_image_size",
            "process_max",
            "process_progress",
            "process_state",
            "encryption_iv",
            "single_product_id",
            "bundle_product",
            "subscription_product_ids",
            "purchases_description",
            "product_name",
            "description",
            "product_tag",
        };

        int _ID = 0,
            GUID = 1,
            NAME = 2,
            PUBLISHED_AT = 3,
            COVER_IMAGE_URL = 4,
            ID = 5,
            COVER_IMAGE_SIZE = 6,
            PROCESS_MAX = 7,
            PROCESS_VALUE = 8,
            PROCESS_STATE = 9,
            IV = 10,
            SINGLE_PRODUCT_ID = 11,
            BUNDLE_PRODUCT_ID = 12,
            SUBSCRIPTION_PRODUCT_IDS = 13,
            PURCHASES_DESCRIPTION = 14,
            PRODUCT_NAME = 15,
            DESCRIPTION = 16,
            PRODUCT_TAG = 17;

        /**
         * The two selections never overlap. A row with a process_state other than 'UNKNOWN' shows
         * only on device. A row with encryption_iv and no known state shows only in the cloud. A
         * row with neither shows in no view.
         */
        String ON_DEVICE_SELECTION = "process_state is not null and process_state <> 'UNKNOWN'";
        String IN_THE_CLOUD_SELECTION = "encryption_iv is not null and " +
            "((process_state is not null and process_state == 'UNKNOWN')" +
            " or process_state is null)";

    }

    private MultiToggle mDeviceCloudToggle;
    private TextView mEmptyTextView;
    private CardView mCardView;
    private IssueMultiChoiceModeListener mActionModeListener;
    private UserProfile mUserProfile;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    public static MyLibraryFragment newInstance() {
        MyLibraryFragment fragment = new MyLibraryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // BEGIN Fragment Overrides //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutResource = R.layout.m_fragment_my_library;
        mItemIssueLayoutResource = R.layout.m_issue_view;
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root != null) {
            // The profile supplies the toggle's accent color and calls back onAppConfigUpdated
            // when its configuration changes.
            mUserProfile = UserProfile.newInstance(getActivity());
            mUserProfile.addAppConfigListener(this);

            mActionModeListener = new IssueMultiChoiceModeListener(getActivity(), mGridView, mLocaleContext);
            mGridView.setMultiChoiceModeListener(mActionModeListener);
            mGridView.setOnItemLongClickListener(this);
            listenToLayoutGridViewChanges();
            // Choice mode is applied here for the initial device view and again on every toggle.
            updateMultiChoiceEnabled();

            mCardView = (CardView) root.findViewById(R.id.m_card_view_wrapper);
            mEmptyTextView = (TextView) root.findViewById(android.R.id.empty);
            mDeviceCloudToggle = (MultiToggle) root.findViewById(R.id.m_device_cloud_toggle);
            mDeviceCloudToggle.setToggleButtons(mLocaleContext.getString(R.string.ui_toggle_on_device),
                mLocaleContext.getString(R.string.ui_toggle_in_the_cloud));
            mDeviceCloudToggle.setVisibility(View.VISIBLE);
            mDeviceCloudToggle.setSelectionListener(this);
            mDeviceCloudToggle.setSelectedIndicatorColor(mUserProfile.getColorsConfiguration().getColorAccent());
        }

        return root;
    }
    // END Fragment Overrides //

    // BEGIN MultiToggle.SelectionListener Implementation //
    @Override
    public void selectionChanged(@ViewType final int selected) {
        // The field is set before restartLoader because onCreateLoader reads it to choose the
        // selection. Restarting, rather than initialising, forces a fresh cursor for the new view.
        mSelectedView = selected;
        updateMultiChoiceEnabled();
        setEmptyText(mEmptyTextView);
        getLoaderManager().restartLoader(createIssuesQuery().loaderId, Bundle.EMPTY, this);
    }
    // END MultiToggle.SelectionListener Implementation //

    // Private //
    private void updateMultiChoiceEnabled() {
        if (mSelectedView == VIEW_ON_DEVICE) {
            // Modal multi-choice lets a long press open the action mode, while single choice in
            // the cloud view keeps that mode from starting.
            mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        } else {
            mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        }
    }

    private void listenToLayoutGridViewChanges() {
        // Each layout pass runs updateCardViewForScrolling once, after which the listener detaches
        // itself and a fresh one is registered later.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateCardViewForScrolling();
                restartLayoutListenerWithDelay(this);
            }
        });
    }

    /**
     * removeOnGlobalLayoutListener exists from Jelly Bean on, and older releases only have
     * removeGlobalOnLayoutListener. The replacement listener is posted to the current thread's
     * queue with zero delay, so it is registered only after the current layout dispatch has
     * returned.
     */
    private void restartLayoutListenerWithDelay(final ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listenToLayoutGridViewChanges();
            }
        }, 0);
    }

    private void updateCardViewForScrolling() {
        // Scrolling is assumed until both the first and last child prove fully visible; an empty
        // grid needs none.
        boolean scrollNeeded = true;
        if (mGridView.getCount() != 0) {

            // Get the first visible view
            View firstVisibleView = mGridView.getChildAt(0);

            // Get the last view
            View lastVisibleView = mGridView.getChildAt(mGridView.getCount() - 1);

            if (firstVisibleView != null && lastVisibleView != null) {
                // See if both of them are fully shown
                boolean firstViewIsFullyShown = itemViewIsFullyVisibleInGridView(firstVisibleView);
                boolean lastViewIsFullyShown = itemViewIsFullyVisibleInGridView(lastVisibleView);

                if (firstViewIsFullyShown && lastViewIsFullyShown) {
                    // Since the first and last view is fully shown, we don't need to scroll
                    scrollNeeded = false;
                }
            }
        } else {
            scrollNeeded = false;
        }

        // If scrolling is needed, push the bottom edge of the CardView out by its
        // elevation and corner radius; otherwise mirror the top margin
        FrameLayout.LayoutParams paramLayoutParams = (FrameLayout.LayoutParams) mCardView.getLayoutParams();
        int bottomCardMargin = paramLayoutParams.topMargin;
        // Example: an elevation of 2.5 plus a radius of 4 gives 6.5, which ceil rounds to 7, so
        // the bottom margin becomes -7 pixels and the card's lower edge extends past its parent.
        if (scrollNeeded) {
            float elevation = mCardView.getCardElevation();
            float radius = mCardView.getRadius();
            float elevationPlusRadius = elevation + radius;
            float elevationAndRadiusCeiledMargin = (float)Math.ceil(elevationPlusRadius);
            bottomCardMargin = -(int)elevationAndRadiusCeiledMargin;
        }

        paramLayoutParams.setMargins(paramLayoutParams.leftMargin, paramLayoutParams.topMargin, paramLayoutParams.rightMargin, bottomCardMargin);
        mCardView.setLayoutParams(paramLayoutParams);
    }

    /**
     * Compares the child's y position, which is relative to the grid, with the grid's drawing
     * rect. The tests are strict, so a child touching an edge counts as not fully visible. With
     * bounds 0 to 800, a child at y 10 with height 200 passes, and one at y 0 fails.
     */
    private boolean itemViewIsFullyVisibleInGridView(View v) {
        Rect scrollBounds = new Rect();
        mGridView.getDrawingRect(scrollBounds);

        float top = v.getY();
        float bottom = top + v.getHeight();

        return scrollBounds.top < top && scrollBounds.bottom > bottom;
    }

    // BEGIN AdapterView.OnItemLongClickListener implementation //
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // In the cloud view, the press is not consumed and the pressed view is deselected. On
        // device, checking the item in modal multi-choice mode starts the action mode, and
        // returning true consumes the press.
        boolean handled = false;
        if (mSelectedView == VIEW_IN_THE_CLOUD) {
            view.setSelected(false);
        } else {
            mGridView.setItemChecked(i, /* checked */ true);
            handled = true;
        }
        return handled;
    }
    // END AdapterView.OnItemLongClickListener implementation //

    // BEGIN BaseIssuesFragment Overrides //
    @Override
    IssueQuery createIssuesQuery() {
        // The numeric arguments go to IssueQuery unchanged, and its loaderId is what
        // selectionChanged restarts.
        return new IssueQuery(3,
            2,
            4,
            6,
            1,
            7,
            8,
            9,
            10,
            11,
            12,
            17,
            13,
            14,
            15,
            4,
            6,
            16);
    }

    @Override
    public void setEmptyText(TextView emptyTextView) {
        if (emptyTextView == null) {
            Log.warn("No text view to set.");
        } else {
            if (mSelectedView == VIEW_IN_THE_CLOUD) {
                emptyTextView.setText(mLocaleContext.getString(R.string.ui_my_library_empty_cloud_msg));
            } else {
                emptyTextView.setText(mLocaleContext.getString(R.string.ui_my_library_empty_msg));
            }
        }
    }

    // END BaseIssuesFragment Overrides //

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows come from RemoteIssues with the MyLibraryQuery columns, filtered by the current
        // toggle and sorted newest published first.
        String selection = mSelectedView == VIEW_ON_DEVICE ? MyLibraryQuery.ON_DEVICE_SELECTION :
            MyLibraryQuery.IN_THE_CLOUD_SELECTION;
        return new CursorLoader(getActivity(),
            LibraryContract.RemoteIssues.CONTENT_URI, MyLibraryQuery.PROJECTION, selection, null,
            "published_at DESC");
    }

    @Override
    public void onAppConfigUpdated() {
        // Re-reads the accent color so the toggle indicator follows a configuration update.
        mDeviceCloudToggle.setSelectedIndicatorColor(mUserProfile.getColorsConfiguration().getColorAccent());
    }

    /**
     * Drives the contextual action bar for the on-device grid. The title shows the checked count,
     * and two menu items either select every item or remove the downloads of the checked issues.
     */
    static class IssueMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        private Activity mActivity;
        private AbsListView mAbsListView;
        private ActionMode mActiveMode;
        private LocaleContext mLocaleContext;

        IssueMultiChoiceModeListener(Activity activity, AbsListView absListView, LocaleContext localeContext) {
            mActivity = activity;
            mAbsListView = absListView;
            mLocaleContext = localeContext;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean selected) {
            actionMode.setTitle(String.valueOf(mAbsListView.getCheckedItemCount()));
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // The string resource ids double as menu item ids, which onActionItemClicked compares
            // against.
            menu.add(0, R.string.ui_action_select_all, 0, mLocaleContext.getString(R.string.ui_action_select_all))
                .setIcon(R.drawable.m_ic_action_content_select_all);
            menu.add(0, R.string.ui_action_mylibrary_delete, 1, mLocaleContext.getString(R.string.ui_action_mylibrary_delete))
                .setIcon(R.drawable.m_ic_action_content_discard);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean handled = true;
            int id = menuItem.getItemId();

            if (R.string.ui_action_mylibrary_delete == id) {
                deleteSelectedItems();
                // The mode is finished only after removal; select all leaves it open.
                actionMode.finish();
            } else if (R.string.ui_action_select_all == id) {
                selectAllItems();
            } else {
                handled = false;
            }

            return handled;
        }

        private void deleteSelectedItems() {
            final ContentResolver contentResolver = mActivity.getContentResolver();
            // The sparse array can hold false entries for positions that were checked and then
            // unchecked, hence the valueAt test before a position is used.
            final SparseBooleanArray checked = mAbsListView.getCheckedItemPositions();
            final int len = checked.size();
            AdManager adManager = getAdManager();
            for (int i = 0; i < len; i++) {
                if (checked.valueAt(i)) {
                    // Each row is read as a cursor through the list at its checked position, using
                    // the MyLibraryQuery column indices.
                    Cursor cursor = (Cursor) mAbsListView.getItemAtPosition(checked.keyAt(i));

                    final int id = cursor.getInt(MyLibraryQuery.ID);
                    final String productTag = cursor.getString(MyLibraryQuery.PRODUCT_TAG);
                    final String guid = cursor.getString(MyLibraryQuery.GUID);

                    // For each issue, the download directory keyed by its numeric id is cleaned
                    // and clearProcessState is applied to its guid URI. Observers of its product
                    // tag URI are then notified, with sync to network requested.
                    Librarian.cleanIssueDownloadDir(mActivity, String.valueOf(id), adManager);
                    LibraryContract.RemoteIssues.clearProcessState(contentResolver,
                        LibraryContract.RemoteIssues.buildRemoteIssueUri(guid));

                    contentResolver.notifyChange(LibraryContract.RemoteIssues.buildByProductTagUri(productTag), null, true);
                }
            }
        }

        private AdManager getAdManager() {
            return ((LibraryApplication) mActivity.getApplicationContext()).getAdManager();
        }

        private void selectAllItems() {
            // In modal multi-choice mode, each setItemChecked call also fires
            // onItemCheckedStateChanged, so the title ends at the full count.
            int count = mAbsListView.getAdapter().getCount();
            for (int i = 0 ; i < count ; i++) {
                mAbsListView.setItemChecked(i, true);
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Only when mActiveMode is set does this turn choice mode off and reassign the same
            // adapter, which makes the grid rebuild its item views.
            if (mActiveMode != null) {
                mActiveMode = null;
                mAbsListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                mAbsListView.setAdapter(mAbsListView.getAdapter());
            }
        }

    }

}
