package fi.selbenix.maggio.library.ui.view;

import android.net.Uri;

import fi.selbenix.maggio.library.ui.IssueViewHolder;

public interface IssueViewHolderProvider
{
	/**
	 * Looks up the view holder for the issue with the given uri.
	 */
	public IssueViewHolder getIssueViewHolder (Uri issueUri);
}
