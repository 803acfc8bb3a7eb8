/*
 * Forwards download-service broadcasts to the view holder that shows the affected issue. Each
 * broadcast carries the issue's Uri, which the provider maps to a holder. The action decides
 * whether the holder starts, shows download or processing progress, or finishes. getProgressFilter
 * registers exactly the six actions that onReceive handles, so the two must change together.
 */
package fi.selbenix.maggio.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;

public class ProgressChangeHandler extends BroadcastReceiver {

    private final IssueViewHolderProvider mViewHolderProvider;

    public ProgressChangeHandler(IssueViewHolderProvider viewHolderProvider) {
        mViewHolderProvider = viewHolderProvider;
    }

    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        String action = broadcastIntent.getAction();
        Uri issueUri = broadcastIntent.getParcelableExtra(IssueDownloadService.EXTRA_URI);
        // When the provider returns no holder for the Uri, the broadcast is ignored.
        IssueViewHolder holder = mViewHolderProvider.getIssueViewHolder(issueUri);

        if (holder != null) {
            if (IssueDownloadService.ACTION_DOWNLOAD_STARTING.equals(action)) {
                holder.start();
            } else if (IssueDownloadService.ACTION_DOWNLOAD_PROGRESS_CHANGE.equals(action)) {

                // Progress defaults to 0 when the extra is missing; the speed arrives as a
                // ready-made string and is null if absent.
                int progress = broadcastIntent.getIntExtra(IssueDownloadService.EXTRA_PROGRESS, 0);
                String downloadSpeed = broadcastIntent.getStringExtra(IssueDownloadService.EXTRA_DOWNLOAD_SPEED_STRING);
                holder.updateDownloadingProgress(progress, downloadSpeed);
            } else if (IssueDownloadService.ACTION_PROCESSING_PROGRESS_CHANGE.equals(action)) {

                int progress = broadcastIntent.getIntExtra(IssueDownloadService.EXTRA_PROGRESS, 0);
                // Processing progress is dropped once the issue is reported as prepared for
                // presentation.
                boolean preparedForPresentation = broadcastIntent.getBooleanExtra(IssueDownloadService.EXTRA_PREPARED_FOR_PRESENTATION, false);
                // progress of an issue already prepared for presentation is ignored
                if (!preparedForPresentation) {
                    holder.updateProcessingProgress(progress);
                }
            } else if (IssueDownloadService.ACTION_ERROR.equals(action) ||
                    IssueDownloadService.ACTION_ISSUE_READY.equals(action) ||
                    IssueDownloadService.ACTION_PAUSE.equals(action)) {
                // Error, ready and pause all end in the same done call.
                holder.done();
            }
        }
    }

    /**
     * Registers every action handled in onReceive, and no others, so that unhandled actions never
     * reach this receiver.
     */
    public static IntentFilter getProgressFilter() {
        IntentFilter filter = new IntentFilter(IssueDownloadService.ACTION_DOWNLOAD_PROGRESS_CHANGE);
        filter.addAction(IssueDownloadService.ACTION_PROCESSING_PROGRESS_CHANGE);
        filter.addAction(IssueDownloadService.ACTION_ERROR);
        filter.addAction(IssueDownloadService.ACTION_ISSUE_READY);
        filter.addAction(IssueDownloadService.ACTION_PAUSE);
        filter.addAction(IssueDownloadService.ACTION_DOWNLOAD_STARTING);

        return filter;
    }
}
