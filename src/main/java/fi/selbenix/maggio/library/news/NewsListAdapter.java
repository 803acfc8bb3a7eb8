package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.richiekit.Helpers;

/**
 * A class that provides resources for the list view containing the articles.
 */
public class NewsListAdapter extends BaseAdapter {

    /**
     * View type ids must stay in the range 0 to getViewTypeCount() - 1, here 0 and 1.
     */
    private static final int VIEW_TYPE_BIG = 0;
    private static final int VIEW_TYPE_NORMAL = 1;

    private final LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final DateFormatter mDateFormatter;
    private final Picasso mPicasso;

    /**
     * Defaults to true until setBigFirstItemEnabled is called.
     */
    private boolean mIsBigFirstItemEnabled = true;
    private NewsResponse mNewsResponse;
    private boolean mCropImagesToFill = true;

    /**
     * Default Constructor.
     * @param context The device context used to retrieve resources.
     */
    public NewsListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mPicasso = UIUtils.getPicasso(context);
        mDateFormatter = new DateFormatter(DateFormat.is24HourFormat(context));
    }

    @Override
    public int getCount() {
        return (mNewsResponse == null || mNewsResponse.articles == null) ? 0 : mNewsResponse.articles.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return (mNewsResponse == null || mNewsResponse.articles == null || position >= mNewsResponse.articles.length) ? null : mNewsResponse.articles[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This holder is only used when a new view is inflated; a recycled view brings its own
        // holder from its tag.
        NewsGridItemViewHolder viewHolder = new NewsGridItemViewHolder();
        // Must agree with getItemViewType so a recycled convertView always has the matching
        // layout.
        boolean isBigItem = mIsBigFirstItemEnabled && position == 0;

        if (convertView == null) {
            if (isBigItem) {
                convertView = mLayoutInflater.inflate(R.layout.m_list_item_news_big, parent, false);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.m_news_big_image);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.m_news_big_title);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.m_news_big_date);
                viewHolder.summaryView = (TextView) convertView.findViewById(R.id.m_news_big_summary);
            } else {
                convertView = mLayoutInflater.inflate(R.layout.m_list_item_news, parent, false);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.m_news_image);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.m_news_title);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.m_news_date);
                viewHolder.summaryView = (TextView) convertView.findViewById(R.id.m_news_summary);

                // Only normal items limit the title lines to the height left by their layout.
                addObserverForSettingMaxLines(viewHolder.titleView);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NewsGridItemViewHolder) convertView.getTag();
        }

        // Guards against positions beyond the current articles array, for example during a data
        // change; the view is then returned unfilled.
        if (mNewsResponse != null && mNewsResponse.articles != null && position < mNewsResponse.articles.length) {
            NewsArticle newsArticle = mNewsResponse.articles[position];

            if (newsArticle.getHeadlineImageUrl() != null) {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                // The big item loads the full headline image; normal items load a thumbnail sized
                // for 150 dp.
                String url = isBigItem ? newsArticle.getHeadlineImageUrl() : getThumbnailUrl(newsArticle);
                mPicasso.load(url).into(viewHolder.imageView, null);
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
            }

            viewHolder.titleView.setText(newsArticle.title);
            viewHolder.dateView.setText(mDateFormatter.getFormattedDate(newsArticle.date));

            viewHolder.summaryView.setText(newsArticle.getHeadlineSummary());

            // Scale type is set on every bind because recycled views keep the value from their
            // previous article.
            if (mCropImagesToFill) {
                viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mIsBigFirstItemEnabled && position == 0 ? VIEW_TYPE_BIG : VIEW_TYPE_NORMAL;
    }

    private String getThumbnailUrl(NewsArticle newsArticle) {
        // 150 dp is converted to pixels for the device, e.g. 300 px at density 2.0.
        int thumbnailSize = (int) Helpers.convertDpToPixels(mContext, 150);
        return newsArticle.getThumbnailUrl(thumbnailSize);
    }

    /**
     * Adds a {@link ViewTreeObserver.OnGlobalLayoutListener} that limits the max lines of the
     * TextView to as many lines as fit into its laid out height. The listener removes itself
     * after the first layout pass.
     * @param textView TextView to set the max lines on.
     */
    private void addObserverForSettingMaxLines(final TextView textView) {

        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Get actual view height
                int displayHeight = textView.getHeight();

                // Get actual view height in one line
                int oneLineHeight = textView.getLineHeight();

                // Get the number of lines that the view can display.
                int maxLinesCount = displayHeight / oneLineHeight;

                textView.setMaxLines(maxLinesCount);

                // removeOnGlobalLayoutListener only exists from Jelly Bean, older versions use the
                // deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Sets the article data using a {@link NewsResponse} data object.
     * @param newsResponse Response from the server containing a new articles etc.
     */
    public void setArticlesWithResponse(NewsResponse newsResponse) {
        this.mNewsResponse = newsResponse;
        notifyDataSetChanged();
    }

    /**
     * Returns the last provided news response.
     * @return NewsResponse that was provided using {@link #setArticlesWithResponse(NewsResponse)}.
     */
    public NewsResponse getNewsResponse() {
        return mNewsResponse;
    }

    /**
     * Enables or disables if the first item in the list is displayed in a large view.
     * @param isEnabled Flag to control the behavior.
     */
    public void setBigFirstItemEnabled(boolean isEnabled) {
        mIsBigFirstItemEnabled = isEnabled;
    }

    /**
     * Enables or disables if the cell images should be scaled to fill the image view or is they should
     * only be fitted into them.
     * @param cropImagesToFill Flag to control the cropping.
     */
    public void setCropImagesToFill(boolean cropImagesToFill) {
        mCropImagesToFill = cropImagesToFill;
    }

    /**
     * Cached child views stored in the convertView tag to avoid repeated findViewById calls.
     */
    private static class NewsGridItemViewHolder {

        ImageView imageView;
        TextView titleView;
        TextView dateView;
        TextView summaryView;
    }
}
