package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.LibraryGridView;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.reader.rendering.IntSize;
import fi.selbenix.richiekit.Log;

/**
 * Grid of issues backed by a cursor loader. Subclasses supply the query column indexes through
 * createIssuesQuery(), which runs in onCreate before the loader starts.
 */
public abstract class BaseIssuesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, IssueViewHolderProvider {
	private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

	private LocalBroadcastManager mBroadcastManager;

	private IssuesAdapter mIssuesAdapter;

	private IssueQuery mIssuesQuery;

	private ContentObserver mContentObserver;

	private IssueCallbacks mCallbacks;

	protected LibraryGridView mGridView;

	protected int mLayoutResource;

	protected int mItemIssueLayoutResource;

	private IntSize mCoverImageSize;

	/**
	 * Holds the size of the library grid view on initial layout. Used to scale
	 * cover images to fit within bounds of the grid view
	 */
	private IntSize mGridViewSize;

	private BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayoutResource = R.layout.m_fragment_issues_grid;

		mItemIssueLayoutResource = R.layout.m_grid_item_issue;

		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		mIssuesQuery = createIssuesQuery();

		mIssuesAdapter = new IssuesAdapter(getActivity()) {
			@Override
			protected void onImageSizeParsed(IntSize imageSize) {
				// Only the first parsed size is kept, so the grid column width is set once even if
				// the adapter reports again. The size comes while the grid measures its first cell,
				// when a new column width lays nothing out again, so the width is set after that pass.
				if (mCoverImageSize == null) {
					mCoverImageSize = imageSize;
					mGridView.post(new Runnable() {
						@Override
						public void run() {
							initGridView();
						}
					});
				}
			}
		};

		// The handler is created on the thread running onCreate, so onChange is delivered there
		// and may restart the loader.
		mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				Log.verbose("onChange, restart loader for uri: " + uri + "@" + BaseIssuesFragment.this.getClass().getSimpleName() + ", self: " + selfChange);
				// Notifications can still arrive after detach; getLoaderManager() must not be used
				// then.
				if (isAdded()) {
					getLoaderManager().restartLoader(mIssuesQuery.loaderId, Bundle.EMPTY, BaseIssuesFragment.this);
				} else {
					Log.warn("content changed, but fragment already detached");
				}
			}
		};

		getLoaderManager().initLoader(mIssuesQuery.loaderId, Bundle.EMPTY, this);
	}

	/**
	 * Shrinks src to fit target less a margin, keeping the aspect ratio and never enlarging. A
	 * zero target dimension returns src unchanged. Example: target 700x1400 gives margin 100, so
	 * the box is 600x1300; a 1200x1600 source has ratios 0.5 and 0.8125, takes 0.5 and becomes
	 * 600x800.
	 */
	private IntSize getScaledCoverSize(IntSize src, IntSize target) {
		Log.verbose("image " + src.toString() + " vs target " + target.toString());

		int inputWidth, outputWidth;
		int outputHeight, inputHeight;
		float ratio;

		inputWidth = src.width;
		inputHeight = src.height;

		outputWidth = target.width;
		outputHeight = target.height;

		if (outputWidth != 0 && outputHeight != 0) {
			// Calculate the max change in height and width. We want the smaller
			// of the ratios to be applied to both dimensions. A margin of a
			// seventh of the smaller target dimension is left out.
			int marginSize = Math.min(outputWidth, outputHeight) / 7;
			outputWidth -= marginSize;
			outputHeight -= marginSize;

			float ratioWidth = 1, ratioHeight = 1;

			// Calculate the ratio based only on how much it needs to
			// be scaled down. We don't scale images up!
			if (inputWidth > outputWidth) {
				ratioWidth = (float) outputWidth / inputWidth;
			}
			if (inputHeight > outputHeight) {
				ratioHeight = (float) outputHeight / inputHeight;
			}

			// Use the smaller on both dimension and drop the overflow
			// on the other dimension.
			ratio = Math.min(ratioWidth, ratioHeight);

			Log.debug("Ratio: " + ratio);

			// Truncation toward zero can make the result a pixel smaller than the exact scale.
			outputWidth = (int) (inputWidth * ratio);
			outputHeight = (int) (inputHeight * ratio);

			src = new IntSize(outputWidth, outputHeight);
		}
		return src;
	}

	/**
	 * Reads the cover size from the current cursor row. Scaling applies only once the grid has
	 * reported a non-zero size and the subclass opts in.
	 */
	private IntSize calculateMaxCoverSize(final Cursor cursor) {
		final String coverImageSize = cursor.getString(mIssuesQuery.coverImageSize);
		IntSize imageSize = LibraryContract.RemoteIssues.parseImageSize(coverImageSize);

		if (mGridViewSize != null && shouldScaleCoverImagesToGridViewSize()) {
			imageSize = getScaledCoverSize(imageSize, mGridViewSize);
		}

		return imageSize;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Called after onCreate, so the adapter and query already exist when the grid is bound.
		View root = inflater.inflate(mLayoutResource, container, false);
		// bind root views to fields
		mGridView = (LibraryGridView) root.findViewById(R.id.m_grid);
		// initialize and set adapter on grid view
		mGridView.setAdapter(mIssuesAdapter);
		mGridView.setOnItemClickListener(createIssueGridClickListener());
		mGridView.setSizeListener(new LibraryGridView.SizeListener() {
			@Override
			public void onSizeResolved(int width, int height) {
				// only use valid sizes
				if (width != 0 && height != 0) {
					// The size is stored only; cover sizes already cached by the adapter are not
					// recalculated.
					mGridViewSize = new IntSize(width, height);
				}
			}
		});

		TextView emptyView = (TextView) root.findViewById(android.R.id.empty);
		setEmptyText(emptyView);
		mGridView.setEmptyView(emptyView);

		// Covers the case where the cover size was parsed before this view existed.
		initGridView();
		return root;
	}

	/**
	 * Creates a {@link fi.selbenix.maggio.library.ui.IssueGridClickListener} for
	 * this fragment.
	 */
	private IssueGridClickListener createIssueGridClickListener() {
		final IssueGridClickListener.Delegate delegate = new IssueGridClickListener.Delegate() {

			@Override
			public IssuesAdapter getIssuesAdapter() {
				return mIssuesAdapter;
			}

			@Override
			public IssueQuery getIssueQuery() {
				return mIssuesQuery;
			}

			@Override
			public void onIssueSelected(IssueOpenMeta issueOpenMeta, View cardMountView) {
				// mCallbacks is null between onDetach and the next onAttach.
				mCallbacks.onIssueSelected(issueOpenMeta, cardMountView);
			}
		};
		return new IssueGridClickListener(delegate);
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement IssueCallbacks; any other host fails as soon as it
		// attaches.
		if (!(activity instanceof IssueCallbacks)) {
			throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
		}

		mCallbacks = (IssueCallbacks) activity;

		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mCallbacks = null;

		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The receiver and observer are registered only while resumed and must be unregistered in
		// onPause in the same pairing.
		mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
		getActivity().getContentResolver().registerContentObserver(LibraryContract.RemoteIssues.CONTENT_URI, true, mContentObserver);

		// Reloads on every resume because changes made while paused are not observed.
		getLoaderManager().restartLoader(mIssuesQuery.loaderId, Bundle.EMPTY, this);
	}

	@Override
	public void onPause() {
		mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
		getActivity().getContentResolver().unregisterContentObserver(mContentObserver);

		super.onPause();
	}

	// Loader methods

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves the old cursor open, so the loader stays responsible for closing it.
		mIssuesAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mIssuesAdapter.swapCursor(null);
	}

	protected void initGridView() {
		// mGridView is null until onCreateView, so this must not run from onImageSizeParsed before
		// the view exists.
		if (mCoverImageSize != null) {
			mGridView.setColumnWidth(mCoverImageSize.width);
		}
	}

	@Override
	public IssueViewHolder getIssueViewHolder(Uri issueUri) {
		IssueViewHolder holder = null;

		int childCount = mGridView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = mGridView.getChildAt(i);
			IssueViewHolder viewHolder = (IssueViewHolder) child.getTag();
			if (issueUri.equals(viewHolder.getIssueUri())) {
				holder = viewHolder;
				break;
			}
		}
		return holder;
	}

	protected void setEmptyText(TextView textView) {
		textView.setText(mLocaleContext.getString(R.string.ui_issues_empty_text));
	}

	abstract IssueQuery createIssuesQuery();

	protected String formatIssueTitle(Cursor cursor) {
		return cursor.getString(mIssuesQuery.name);
	}

	/**
	 * Determine whether cover images should be scaled to the dimensions of the
	 * grid view. By default this is false. Only override and return true if you
	 * know that the cover images are larger than the grid view.
	 */
	protected boolean shouldScaleCoverImagesToGridViewSize() {
		return false;
	}

	class IssuesAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		/**
		 * Computed from the first row passed to newView and reused for every later row, and also
		 * across cursor swaps.
		 */
		private IntSize mCoverSize;

		public IssuesAdapter(Context ctx) {
			super(ctx, null, 0);
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View row = mInflater.inflate(mItemIssueLayoutResource, parent, false);
			if (mCoverSize == null) {
				IntSize size = calculateMaxCoverSize(cursor);
				// notify fragment about the calculated image size
				// a one-time call is enough (i.e. sizes for all cursor rows are equal)
				onImageSizeParsed(size);
				mCoverSize = size;
			}

			// set size dimensions on image view
			ImageView imageView = (ImageView) row.findViewById(R.id.m_image);
			ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
			// Changes the layout params object in place; the row has not been laid out yet, so no
			// setLayoutParams call is needed.
			imageParams.width = mCoverSize.width;
			imageParams.height = mCoverSize.height;

			IssueViewHolder holder = new IssueViewHolder(row);
			row.setTag(holder);

			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			IssueViewHolder holder = (IssueViewHolder) view.getTag();

			String coverImageUrl = cursor.getString(mIssuesQuery.coverImageUrl);
			// Rows with no URL show no cover, so a recycled view does not keep an earlier one.
			if (coverImageUrl != null) {
				UIUtils.getPicasso(context).load(coverImageUrl).into(holder.getImageView(), null);
			} else {
				UIUtils.getPicasso(context).cancelRequest(holder.getImageView());
				holder.getImageView().setImageDrawable(null);
			}
			holder.setTitle(formatIssueTitle(cursor));
			holder.setIssueUri(LibraryContract.RemoteIssues.buildRemoteIssueUri(cursor.getString(mIssuesQuery.guid)));
		}

		/**
		 * Notifies that cover image size has been parsed. Used to calculate
		 * sizes for image views.
		 */
		protected void onImageSizeParsed(IntSize imageSize) {
			// override in subclass to use cover image size
		}
	}

	static class IssueQuery {
		/**
		 * Every argument except loaderId is a column index into the loader's cursor.
		 */
		public IssueQuery(int loaderId, int name, int coverImageUrl, int coverImageSize, int guid, int progressMax, int progressValue, int progressState, int iV, int singleProductIdentifier, int bundleProductIdentifier, int productTag, int subscriptionProductIds, int purchasesDescription, int productName, int largeCoverImageUrl, int largeCoverImageSize, int description) {
			this.loaderId = loaderId;
			this.name = name;
			this.coverImageUrl = coverImageUrl;
			this.coverImageSize = coverImageSize;
			this.guid = guid;
			this.progressMax = progressMax;
			this.progressValue = progressValue;
			this.progressState = progressState;
			this.iv = iV;
			this.singleProductIdentifier = singleProductIdentifier;
			this.bundleProductIdentifier = bundleProductIdentifier;
			this.productTag = productTag;
			this.subscriptionProductIds = subscriptionProductIds;
			this.purchasesDescription = purchasesDescription;
			this.productName = productName;
			this.largeCoverImageUrl = largeCoverImageUrl;
			this.largeCoverImageSize = largeCoverImageSize;
			this.description = description;
		}

		final int loaderId;

		final int name, coverImageUrl, coverImageSize, guid, progressMax, progressValue, progressState, iv, singleProductIdentifier, bundleProductIdentifier, productTag,
			subscriptionProductIds, purchasesDescription, productName, largeCoverImageUrl, largeCoverImageSize, description;
	}
}
