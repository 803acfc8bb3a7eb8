package fi.selbenix.maggio.library.ui;

import android.net.Uri;

/**
 * Interface to communicate back to the activity to request an authentication
 */
public interface SignInCallbacks {

    /**
     * Called when the user indicates that she wants to sign into the service to gain access to a
     * remote issue.
     *
     * @param issueUri The uri of the issue that the user is referring to.
     */
    void onSignIn(Uri issueUri);

}
