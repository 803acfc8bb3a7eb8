/*
 * Receives the chosen issue's open data and its grid cell view.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;

public interface IssueCallbacks {
    void onIssueSelected(IssueOpenMeta issueOpenMeta, View mountView);
}
