/*
 * Contract for issue loaders: a listener gets each loaded list, and resume, pause and refresh
 * drive loading.
 */
package fi.selbenix.maggio.library.loader;

import java.util.List;

public interface IssuesLoader {
    interface IssuesLoaderListener {
        void onIssuesLoaded(IssuesLoader loader, List<IssueLoadInfo> issues);
    }

    void setListener(IssuesLoaderListener listener);

    void resume();
    void pause();
    void refresh();
}
