/*
 * Holds the views of one issue cell and switches them between an idle look, an indeterminate
 * spinner, a download overlay with percentage text, and processing text. The expected sequence is
 * setIssueUri to bind the row, then start, then download or processing updates, then done, which
 * restores the idle look. getIssueUri exposes which issue a recycled holder is currently showing.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;

import java.util.Locale;

public class IssueViewHolder extends RecyclerView.ViewHolder {
    private final TextView mTitleView;
    private final ImageView mImageView;
    private final FrameLayout mLoadingProgressView;
    private final ProgressBar mProgressBar;
    private final TextView mProgressTitle;
    /**
     * Null until the holder is first bound; a null argument to setIssueUri leaves it unchanged as
     * well.
     */
    private Uri mIssueUri;

    public IssueViewHolder(View issueView) {
        super(issueView);

        mTitleView = (TextView) issueView.findViewById(R.id.m_name);
        mImageView = (ImageView) issueView.findViewById(R.id.m_image);
        mLoadingProgressView = (FrameLayout) issueView.findViewById(R.id.m_issue_loading_progress);
        mProgressBar = (ProgressBar) issueView.findViewById(R.id.m_progress);
        mProgressTitle = (TextView) issueView.findViewById(R.id.m_progress_text);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public Uri getIssueUri() {
        return mIssueUri;
    }

    /**
     * A non-null URI binds the holder to its row, so progress views left from an earlier download
     * (of this issue too, whose end the holder may have missed) are hidden first; the download's
     * broadcasts show its progress again. Passing null keeps the current state.
     */
    public void setIssueUri(Uri issueUri) {
        if (issueUri != null) {
            reset();
        }
        mIssueUri = issueUri;
    }

    public void start() {
        showIndeterminateProgressBar();
    }

    public void updateDownloadingProgress(int percentage, String downloadingText) {
        updateDownloadProgress(percentage, downloadingText);
    }

    public void updateProcessingProgress(int percentage) {
        // Shows only text such as "42%", hiding the overlay and the bar; title visibility is left
        // as it was.
        setProgressViewText(String.valueOf(percentage) + "%");
    }

    public void done() {
        reset();
    }

    /**
     * Back to the idle look: the title shows, unless it has no text (a latest-issue card leaves its
     * title view empty and hidden), and every progress view is hidden.
     */
    private void reset() {
        mLoadingProgressView.setVisibility(View.GONE);
        mTitleView.setVisibility(mTitleView.length() > 0 ? View.VISIBLE : View.GONE);
        mProgressTitle.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    private void setProgressViewText(String title) {
        mLoadingProgressView.setVisibility(View.GONE);
        mProgressTitle.setVisibility(View.VISIBLE);
        mProgressTitle.setText(title);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Used before any percentage is known; the progress text view is left untouched.
     */
    private void showIndeterminateProgressBar() {
        mLoadingProgressView.setVisibility(View.GONE);
        mTitleView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
    }

    private void updateDownloadProgress(int percentage, String text) {
        // The overlay and the title become visible and the spinner is hidden before the overlay is
        // sized.
        mLoadingProgressView.setVisibility(View.VISIBLE);
        mTitleView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTitle.setVisibility(View.VISIBLE);
        updateProgressView(percentage, text);
    }

    /**
     * The overlay covers the part of the image that is not yet downloaded and narrows as progress
     * rises. With an image width of 200 and progress 30, width = 200 - 60 = 140; at 100 it is 0. A
     * negative progress leaves every view unchanged.
     */
    private void updateProgressView(int progress, String title) {
        if (progress >= 0) {
            ViewGroup.LayoutParams params = mLoadingProgressView.getLayoutParams();
            int width = mImageView.getWidth() - ((int) (mImageView.getWidth() * ((float) progress / 100)));

            // Layout params and text are updated only when the width changes, so repeated updates
            // at the same width trigger no new layout.
            if (width != params.width) {
                params.width = width;
                params.height = mImageView.getHeight();
                mLoadingProgressView.setLayoutParams(params);
                // Locale.US keeps the digits ASCII whatever the device locale; progress 30 with
                // text "Downloading" gives "30% Downloading".
                mProgressTitle.setText(String.format(Locale.US, "%d%% %s", progress, title));
            }
        }
    }
}
