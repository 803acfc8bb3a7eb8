/*
 * Wraps the button models from which the latest-issue card builds one button each, in order.
 */
package fi.selbenix.maggio.library.ui.view;

import java.util.List;

public class LatestIssueButtonsViewModel
{
	public final List<LatestIssueButtonViewModel> buttons;

	public LatestIssueButtonsViewModel (final List<LatestIssueButtonViewModel> buttons)
	{
		this.buttons = buttons;
	}
}
