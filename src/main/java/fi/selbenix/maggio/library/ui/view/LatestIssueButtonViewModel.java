package fi.selbenix.maggio.library.ui.view;

import android.view.View;

/**
 * One button under the latest issue: its title, its click action and its type (1 gets the
 * special style, any other value the normal style).
 */
public class LatestIssueButtonViewModel {
    public final String title;
    public final View.OnClickListener action;
    /**
     * Only the value 1 selects the special style. Every other value, zero and negatives included,
     * gets the normal style.
     */
    public final int buttonType;

    public LatestIssueButtonViewModel(String title, View.OnClickListener action, int buttonType) {
        this.title = title;
        this.action = action;
        this.buttonType = buttonType;
    }
}
