/*
 * Builds a SpreadView for the spread picked by the index and issue identifier in its arguments,
 * and passes a zoom listener, an orientation and a one-page flag on to it. Each setter stores its
 * value and, if the view exists, applies it at once. onCreateView applies the stored values to
 * each new view, so an owner may call the setters before or after the view is made. The layout is
 * applied only once the orientation is valid, and the field starts as INVALID.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;

/**
 * One page of the spread pager: its view is the SpreadView of one spread of the issue. The layout
 * settings given before the view exists are applied when it is made.
 */
public class SpreadFragment extends Fragment
{
    /**
     * Argument key for the spread's index within the issue, read back in getSpread.
     */
    private static final String ARGUMENT_SPREAD_INDEX = "spreadIndex";

    private SpreadView mSpreadView;
    private ZoomView.ZoomViewListener mZoomViewListener;
    /**
     * Starts as INVALID so that updateLayout does nothing until an owner sets a real orientation.
     */
    private Issue.Orientation mOrientation = Issue.Orientation.INVALID;
    private boolean mForceOnePageLayout;

    public static SpreadFragment newInstance(int spreadIndex, String issuePresentationIdentifier)
    {
        final Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_SPREAD_INDEX, spreadIndex);
        arguments.putString(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, issuePresentationIdentifier);

        final SpreadFragment fragment = new SpreadFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Looks the spread up again from the Maggio presentation info on every call, using the
     * identifier and index stored by newInstance, so the arguments must be set and the
     * presentation must still be registered.
     */
    public SpreadViewModel getSpread()
    {
        final String identifier = getArguments().getString(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY);
        return Maggio.getInstance().getPresentationInfo(identifier).getIssue().getSpread(getArguments().getInt(ARGUMENT_SPREAD_INDEX));
    }

    public void setZoomViewListener(ZoomView.ZoomViewListener listener)
    {
        mZoomViewListener = listener;
        if (mSpreadView != null) {
            mSpreadView.setZoomViewListener(listener);
        }
    }

    public void setForceOnePageLayout(boolean forceOnePageLayout)
    {
        mForceOnePageLayout = forceOnePageLayout;
        updateLayout();
    }

    public void setOrientation(Issue.Orientation orientation)
    {
        mOrientation = orientation;
        updateLayout();
    }

    /**
     * Passes recycle on only when onCreateView has already made a view; before that it does
     * nothing.
     */
    public void recycle()
    {
        if (mSpreadView != null) {
            mSpreadView.recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each call makes a new view and replaces mSpreadView, so the stored listener and layout
        // settings are applied again below.
        mSpreadView = new SpreadView(getActivity(), Maggio.getInstance().getImageRenderer(), getSpread());
        mSpreadView.setZoomViewListener(mZoomViewListener);
        updateLayout();
        return mSpreadView;
    }

    private void updateLayout()
    {
        // A setter called before onCreateView only stores its value here, and an INVALID
        // orientation leaves the view's layout as it is.
        if (mSpreadView != null && mOrientation.isValid()) {
            mSpreadView.setLayout(mOrientation, mForceOnePageLayout);
        }
    }
}
