/*
 * Feeds a RecyclerView with a product's issues: position 0 is a header that shows the first issue
 * in one caller-supplied LatestIssueView, and every later position is an inflated grid cell.
 * setIssues swaps the list and refreshes all rows. getItemViewType picks the header or cell type
 * from the position, onCreateViewHolder builds the matching view, and onBindViewHolder fills it
 * from the issue at the same index. The header therefore uses list element 0 itself rather than
 * sitting in front of the list.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.ui.view.LatestIssueView;
import fi.selbenix.maggio.library.util.UIUtils;

import java.util.List;

public class SingleProductIssuesAdapter extends RecyclerView.Adapter<IssueViewHolder> {
    final private int ITEM_VIEW_TYPE_HEADER = 0;
    final private int ITEM_VIEW_TYPE_ISSUE = 1;

    @NonNull private Context mContext;
    /**
     * One view instance shared by every header holder the adapter creates.
     */
    private LatestIssueView mLatestIssueView;
    private List<IssueLoadInfo> mIssues;
    @NonNull private LayoutInflater mInflater;

    public SingleProductIssuesAdapter(Context context, LatestIssueView latestIssueView) {
        mContext = context;
        mLatestIssueView = latestIssueView;
        mInflater = LayoutInflater.from(context);
    }

    public void setIssues(List<IssueLoadInfo> issues){
        mIssues = issues;
        notifyDataSetChanged();
    }

    public boolean isLatestIssueView(int position) {
        return position == 0;
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            // The header view may still be attached to a parent from an earlier holder, and a view
            // can have only one parent, so it is detached before being handed out again.
            ViewGroup parentInner = (ViewGroup) mLatestIssueView.getParent();
            if (parentInner != null) {
                parentInner.removeView(mLatestIssueView);
            }
            view = mLatestIssueView;
        } else {
            view = mInflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false);
        }
        return new IssueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IssueViewHolder holder, int position) {
        // The position is used unchanged as the list index, so the header shows element 0 and cell
        // positions 1, 2 and so on show elements 1, 2 and so on.
        IssueLoadInfo issue = mIssues.get(position);
        if(isLatestIssueView(position)){
            ((LatestIssueView) holder.itemView).setIssue(issue);
            holder.setIssueUri(issue.uri);
        } else {
            ImageView coverImageView = holder.getImageView();
            // A blank bitmap with the small cover's size, e.g. 120x160, keeps the cell at its
            // final size while the cover loads or when there is none.
            Bitmap bitmap = Bitmap.createBitmap(issue.smallCoverImageSize.width, issue.smallCoverImageSize.height, Bitmap.Config.ARGB_8888);
            BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            String url = issue.smallCoverImageUrl;
            // With no cover URL the cell shows the blank placeholder.
            if (url != null) {
                UIUtils.getPicasso(mContext).load(url).placeholder(drawable).into(coverImageView);
            } else {
                // Cancelling matters for recycled cells: an earlier load into this ImageView could
                // otherwise finish later and replace the placeholder.
                UIUtils.getPicasso(mContext).cancelRequest(coverImageView);
                coverImageView.setImageDrawable(drawable);
            }
            holder.setTitle(issue.name);
            holder.setIssueUri(issue.uri);
        }
    }

    @Override
    public int getItemCount() {
        // Before setIssues is called, or after it is passed null, the grid is empty.
        return mIssues == null ? 0 : mIssues.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isLatestIssueView(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ISSUE;
    }
    
}
