/*
 * Shows up to six news headlines in a grid, each a tile inflated from a layout with an image, a
 * title and a date. Callers pass articles through setArticles, which rebuilds every tile, and
 * register a Listener, which is told the index of a tapped tile. The tile's index is stored as its
 * tag so that the shared click handler can report which headline was tapped.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.news.DateFormatter;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.richiekit.Helpers;

public class HeadlinesView extends GridLayout implements View.OnClickListener
{
	/**
	 * Articles past this count are ignored by setArticles.
	 */
	private static final int MAX_HEADLINES_NUMBER = 6;

	private final DateFormatter mDateFormatter;
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private final Picasso mPicasso;

	private Listener mListener;

	public HeadlinesView (final Context context)
	{
		this(context, null);
	}

	public HeadlinesView (final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mPicasso = UIUtils.getPicasso(context);

		// The date format follows the device's 12/24-hour clock setting when the view is
		// constructed.
		final boolean showOn24HourClock = DateFormat.is24HourFormat(context);
		mDateFormatter = new DateFormatter(showOn24HourClock);
	}

	public void setArticles (final NewsArticle[] articles, final boolean cropImagesToFill)
	{
		// With ten articles only six tiles are built.
		final int numHeadlines = Math.min(articles.length, MAX_HEADLINES_NUMBER);

		removeAllViews();
		// The row count is rounded up so a partial last row still fits: five headlines in two
		// columns give ceil(2.5) = 3 rows.
		setRowCount((int)Math.ceil((float)numHeadlines / getColumnCount()));

		for (int i = 0; i < numHeadlines; ++i) {
			final NewsArticle article = articles[i];
			final View view = mLayoutInflater.inflate(R.layout.m_headline_news, this, false);
			final ImageView imageView = (ImageView)view.findViewById(R.id.m_news_image);
			final TextView titleView = (TextView)view.findViewById(R.id.m_news_title);
			final TextView dateView = (TextView)view.findViewById(R.id.m_news_date);

			if (article.getHeadlineImageUrl() != null) {
				// The thumbnail is requested at a width of 150 dp converted to pixels, so its size
				// follows screen density.
				final int imageWidth = (int)Helpers.convertDpToPixels(mContext, 150.0f);
				final String url = article.getThumbnailUrl(imageWidth);
				mPicasso.load(url).into(imageView, null);
			} else {
				imageView.setVisibility(View.GONE);
			}

			// The scale type is applied even when the image is hidden.
			if (cropImagesToFill) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			titleView.setText(article.title);
			dateView.setText(mDateFormatter.getFormattedDate(article.date));

			// The tag holds the position in the articles array, which onClick reads back.
			view.setTag(i);
			view.setClickable(true);
			view.setOnClickListener(this);
			addView(view, i);
		}
	}

	public void setListener (final Listener listener)
	{
		mListener = listener;
	}

	@Override
	public void onClick (final View view)
	{
		// A tap with no listener set is ignored.
		final int headlineIndex = (Integer)view.getTag();
		if (mListener != null) {
			mListener.onHeadlineClicked(headlineIndex);
		}
	}

	// Public classes

	public interface Listener
	{
		public void onHeadlineClicked (int headlineIndex);
	}
}
