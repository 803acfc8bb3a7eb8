package fi.selbenix.maggio.library.news;

/**
 * The model for displaying news articles depending on the current state.
 */
public class ViewModel {

    /**
     * Immutable; the factory methods below produce exactly one visible area per model.
     */
    private final boolean mProgressBarVisible;
    private final boolean mLoadingFailedViewVisible;
    private final boolean mGridViewVisible;
    private final NewsResponse mNewsResponse;

    /**
     * Default Constructor.
     * @param progressBarVisible Visibility of progress bar.
     * @param loadingFailedViewVisible Visibility of loading failed view.
     * @param gridViewVisible Visibility of grid view.
     * @param newsResponse News articles.
     */
    private ViewModel(boolean progressBarVisible, boolean loadingFailedViewVisible,
            boolean gridViewVisible, NewsResponse newsResponse) {
        mProgressBarVisible = progressBarVisible;
        mLoadingFailedViewVisible = loadingFailedViewVisible;
        mGridViewVisible = gridViewVisible;
        mNewsResponse = newsResponse;
    }

    /**
     * Gets a new model for showing the progress bar.
     * @return ViewModel where progress bar is visible and other views are invisible.
     */
    public static ViewModel newLoadingViewModel() {
        // Loading and failure models carry no response, so the fragment keeps the adapter's
        // previous articles.
        return new ViewModel(true, false, false, null);
    }

    /**
     * Gets a new model for showing the loading failed view.
     * @return ViewModel where loading failed view is visible and other views are invisible.
     */
    public static ViewModel newLoadingFailedViewModel() {
        return new ViewModel(false, true, false, null);
    }

    /**
     * Gets a new model for showing the grid view with the news articles.
     * @return ViewModel where grid view is visible and others are invisible.
     */
    public static ViewModel newLoadedViewModel(NewsResponse newsResponse) {
        // Only this model carries a response, which may still have null articles or configuration.
        return new ViewModel(false, false, true, newsResponse);
    }

    /**
     * Returns the visibility of the progress bar.
     * @return Flag to indicate the visibility of the progress bar.
     */
    public boolean isProgressBarVisible() {
        return mProgressBarVisible;
    }

    /**
     * Returns the visibility of the loading failed view.
     * @return Flag to indicate the visibility of the loading failed view.
     */
    public boolean isLoadingFailedViewVisible() {
        return mLoadingFailedViewVisible;
    }

    /**
     * Returns the visibility of the grid view.
     * @return Flag to indicate the visibility of the grid view.
     */
    public boolean isGridViewVisible() {
        return mGridViewVisible;
    }

    /**
     * Gets the articles that should be displayed in the grid view.
     * @return NewsResponse containing the news articles.
     */
    public NewsResponse getNewsResponse() {
        return mNewsResponse;
    }
}
