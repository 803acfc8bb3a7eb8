package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.view.SpreadPager;

/**
 * Shows the pages of an issue in a SpreadPager with a button to the table of contents grid. The
 * view, and with it the pager and its adapter, is kept while the grid stands in for this
 * fragment, and is shown again when the grid is gone.
 */
public class PagesFragment extends Fragment
{
    private View mView;
    private IssueViewModel mIssue;
    private PagesPagerAdapter mAdapter;

    public static PagesFragment newInstance(String issuePresentationIdentifier)
    {
        final Bundle arguments = new Bundle();
        arguments.putString(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, issuePresentationIdentifier);

        final PagesFragment fragment = new PagesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public PageViewModel getCurrentPage()
    {
        // mAdapter is made in the first onCreateView, so this and setCurrentPage must not be
        // called before the view exists.
        return mAdapter.getCurrentPage();
    }

    public void setCurrentPage(PageViewModel page, String gesture)
    {
        mAdapter.setCurrentPage(page, gesture);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Coming back from the back stack calls this again; the first view, pager and adapter are
        // returned instead of rebuilt, so the pager keeps its position.
        if (mView == null) {
            final String identifier = getArguments().getString(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY);
            mIssue = Maggio.getInstance().getPresentationInfo(identifier).getIssue();
            mView = inflater.inflate(R.layout.fragment_pages, container, false);
            // The spreads are framework fragments, so they need the activity's framework manager.
            mAdapter = new PagesPagerAdapter(getActivity().getFragmentManager(), Maggio.getInstance().getRuleEngine(),
                    identifier, mIssue, (SpreadPager) mView.findViewById(R.id.maggioReaderSpreadPager));
            // The starting orientation is read here; later changes arrive through
            // onConfigurationChanged.
            updateOrientation(getResources().getConfiguration());
        }
        return mView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        mAdapter.onAppear();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mAdapter.onStop();
        // The activity's destroy takes the spreads off the pager and tells the ad views of it
        // before this fragment's onDestroy, so a closing reader disposes them here.
        if (getActivity().isFinishing()) {
            mAdapter.onDestroy();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The view is kept for reuse, so the adapter is only told that it has left the window.
        mAdapter.viewRemovedFromWindow();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // When the reader is closing, the adapter has already had onDestroy from onStop, so it
        // sees a second call here.
        mAdapter.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        updateOrientation(configuration);
    }

    private void updateOrientation(Configuration configuration)
    {
        // The orientation comes from the display, the configuration and the issue together.
        mAdapter.onOrientationChange(PagesPagerAdapter.orientationForIssue(
                getActivity().getWindowManager().getDefaultDisplay(), configuration, mIssue));
    }
}
