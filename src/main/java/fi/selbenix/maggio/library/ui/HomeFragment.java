/*
 * Fills the home grid with products rather than single issues: the loader queries the products
 * URI, and when the user profile gives a product tag order, the adapter gets a copied cursor that
 * keeps only rows whose tag is in that order, sorted by it. The order is read on create and again
 * on every change to the default shared preferences, whatever key changed. Covers are scaled to
 * the grid's measured size, and the column count is capped by the number of loaded items.
 */
package fi.selbenix.maggio.library.ui;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeFragment extends BaseIssuesFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	/**
	 * Tag order from the user profile; null or empty means the loaded cursor is passed on
	 * unchanged.
	 */
	private String[] mProductTagOrder;

	/**
	 * Fires for any key in the default preferences and only rereads the order; the new order is
	 * applied when the next load finishes.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mProductTagOrderChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			updateProductSortOrder();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read after the base class has built its adapter and started the loader; the base
		// restarts the loader in onResume, so that load sees this order.
		updateProductSortOrder();

		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mProductTagOrderChangeListener);
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onCreate, so the preferences stop calling this fragment once
		// it is destroyed.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mProductTagOrderChangeListener);

		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), LibraryContract.RemoteIssues.PRODUCTS_URI, null, null, null, LibraryContract.RemoteIssues.ProductsQuery.DEFAULT_SORT);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mProductTagOrder != null && mProductTagOrder.length > 0) {
			Log.debug("sorting cursor according to product tags: " + Arrays.toString(mProductTagOrder));
			// Example: order [b, a] and source rows tagged a, c, b, a give rows b, a, a; the c row
			// is dropped.
			final ProductsCursor out = new ProductsCursor(cursor, mProductTagOrder);
			super.onLoadFinished(loader, out);
		} else {
			super.onLoadFinished(loader, cursor);
		}
	}

	@Override
    protected void initGridView() {
		super.initGridView();
		// With a resource count of 3 and only 2 loaded items, the grid gets 2 columns.
		mGridView.setNumColumns(Math.min(getResources().getInteger(R.integer.m_home_grid_col_count), mGridView.getCount()));
	}

	@Override
	IssueQuery createIssuesQuery() {
		// Indexes are for the products projection. Several columns share an index, such as 1 for
		// loaderId and productName, and 5 and 6 for both cover URLs and sizes.
		return new IssueQuery(1, 7, 5, 6, 8, 9, 10, 11, 12, 13, 14, 0, 16, 17, 1, 5, 6, 20);
	}

	@Override
	protected String formatIssueTitle(Cursor cursor) {
		// The product name and the issue name, separated by a bullet.
		return cursor.getString(LibraryContract.RemoteIssues.ProductsQuery.PRODUCT_NAME) + " \u2022 " + cursor.getString(LibraryContract.RemoteIssues.ProductsQuery.NAME);
	}

	private void updateProductSortOrder() {
		// If no profile is returned, the previous order is kept.
		UserProfile userProfile = UserProfile.newInstance(getActivity());
		if (userProfile != null) {
			mProductTagOrder = userProfile.getProductSortOrder();
		}
	}

	@Override
	protected boolean shouldScaleCoverImagesToGridViewSize() {
		return true;
	}

	/**
	 * In-memory copy that uses the products projection, so the base class reads it with the same
	 * column indexes as the source cursor.
	 */
	static class ProductsCursor extends MatrixCursor {
		private Cursor mOriginalCursor;

		public ProductsCursor(Cursor originalCursor, String[] productSortOrder) {
			super(LibraryContract.RemoteIssues.ProductsQuery.PROJECTION);
			mOriginalCursor = originalCursor;

			sortAndAddRows(productSortOrder);
		}

		private void sortAndAddRows(final String[] productSortOrder) {
			// A closed source gives a cursor with the columns but no rows.
			if (mOriginalCursor.isClosed()) {
				Log.warn("Cursor is already closed!");
			} else {

				final List<String> productTagsList = Arrays.asList(productSortOrder);

				// first copy over all rows into a new list, then sort according to products sort order
				ArrayList<ContentValues> products = new ArrayList<ContentValues>();

				// An empty source skips the loop, so the result has no rows.
				if (mOriginalCursor.moveToFirst()) {
					do {
						ContentValues values = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(mOriginalCursor, values);
						products.add(values);
					} while (mOriginalCursor.moveToNext());
				}

				Collections.sort(products, new Comparator<ContentValues>() {
					@Override
					public int compare(ContentValues lhs, ContentValues rhs) {
						String lhsProductTag = lhs.getAsString("product_tag");
						String rhsProductTag = rhs.getAsString("product_tag");

						int lhsProductIndex = productTagsList.indexOf(lhsProductTag);
						int rhsProductIndex = productTagsList.indexOf(rhsProductTag);
						if (lhsProductIndex == -1) lhsProductIndex = Integer.MAX_VALUE;
						if (rhsProductIndex == -1) rhsProductIndex = Integer.MAX_VALUE;

						// Rows with an unlisted tag sort after listed ones, and because such
						// rows are filtered out later, their order does not matter.
						// Collections.sort is stable, so rows with equal tags keep the "count
						// desc" order.
						return Integer.compare(lhsProductIndex, rhsProductIndex);
					}
				});

				for (ContentValues values : products) {
					String tag = values.getAsString("product_tag");

					// only include products that are present in the product sort order list
					if (productTagsList.indexOf(tag) != -1) {
						// Values are added in projection order, each taken by column name from the
						// copied row.
						RowBuilder row = newRow();
						for (String column : LibraryContract.RemoteIssues.ProductsQuery.PROJECTION) {
							row.add(values.get(column));
						}
					}
				}
			}
		}
	}
}
