package fi.selbenix.maggio.library.news;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This ViewModelUpdater updates the UI when the state of the NewsFeedProvider gets updated.
 * Starts the news feed provider on creation and posts the last successful update, if any,
 * as the initial ViewModel.
 */
public class ViewModelUpdater implements NewsFeedProvider.NewsFeedUpdateListener {

    private final Listener mListener;
    private final NewsFeedProvider mNewsFeedProvider;

    private int mViewState;

    /**
     * Default Constructor.
     * @param newsFeedProvider NewsFeedProvider that will get observed.
     * @param listener Listener that should be notified.
     */
    public ViewModelUpdater(NewsFeedProvider newsFeedProvider, Listener listener) {
        mNewsFeedProvider = newsFeedProvider;
        // Listener is registered before update() so no result from this update is missed.
        mNewsFeedProvider.addListener(this);
        mNewsFeedProvider.update();

        // Set before postInitialViewModel, which calls the listener synchronously.
        mListener = listener;
        postInitialViewModel();
    }

    /**
     * Must be called from the onDestroy method of the Fragment, etc. for unsubscribing the NewsFeedProvider.
     */
    public void onDestroy() {
        mNewsFeedProvider.removeListener(this);
    }

    @Override
    public void onNewsFeedUpdated(NewsResponse newsResponse) {
        // A null response from the provider is treated as a failed load.
        if (newsResponse != null) {
            postViewModelUpdate(VIEW_STATE_CONTENT_LOADED, newsResponse);
        } else {
            postViewModelUpdate(VIEW_STATE_LOADING_FAILED, null);
        }
    }

    private void postInitialViewModel() {
        // A cached earlier result is shown at once instead of the loading state.
        NewsResponse newsResponse = mNewsFeedProvider.getLastSuccessfulUpdate();
        if (newsResponse != null) {
            postViewModelUpdate(VIEW_STATE_CONTENT_LOADED, newsResponse);
        } else {
            postViewModelUpdate(VIEW_STATE_INITIAL_LOADING, null);
        }
    }

    /**
     * SOURCE retention only; nothing checks the value at run time, so the default branch below
     * catches bad values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewState { }

    public static final int VIEW_STATE_INITIAL_LOADING = 0;
    public static final int VIEW_STATE_LOADING_FAILED = 1;
    public static final int VIEW_STATE_CONTENT_LOADED = 2;

    private void postViewModelUpdate(@ViewState int viewState, NewsResponse newsResponse) {
        // mViewState starts at 0, which is VIEW_STATE_INITIAL_LOADING.
        boolean contentHasBeenAlreadyLoaded = mViewState == VIEW_STATE_CONTENT_LOADED;
        boolean isLoadingContent = viewState != VIEW_STATE_CONTENT_LOADED;

        // Do not update the UI when we want to display an another state after the content has been loaded.
        boolean shouldSkipEvent = contentHasBeenAlreadyLoaded && isLoadingContent;
        if (shouldSkipEvent) {
            return;
        }
        ViewModel viewModel;
        switch (viewState) {
            case VIEW_STATE_INITIAL_LOADING:
                viewModel = ViewModel.newLoadingViewModel();
                break;
            case VIEW_STATE_LOADING_FAILED:
                viewModel = ViewModel.newLoadingFailedViewModel();
                break;
            case VIEW_STATE_CONTENT_LOADED:
                viewModel = ViewModel.newLoadedViewModel(newsResponse);
                break;
            default:
                throw new IllegalStateException("Unknown state: " + viewState);
        }
        // State is stored only after a model was built, so an unknown state leaves it unchanged.
        mViewState = viewState;
        mListener.onViewModelUpdate(viewModel);
    }

    /**
     * An interface for receiving updates from a new feed update.
     */
    public interface Listener {

        /**
         * Called when the ViewModel has changed, so that the UI can be updated.
         * @param viewModel New view state.
         */
        void onViewModelUpdate(ViewModel viewModel);
    }
}
