/*
 * Base for cancellable units of work that run as a Runnable. run calls the subclass's doOperation,
 * wraps any Throwable as an error, and reports to the Listener through operationDidFinish or
 * operationDidFailWithError. Nothing is reported if cancel was called before or during the work.
 * Subclasses also state the issue, page and orientation they belong to, and user info carries
 * caller state through to the callbacks.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.richiekit.Log;

public abstract class Operation implements Runnable {
    private Listener mListener;
    /**
     * volatile so that a cancel() from another thread is seen by the thread in run.
     */
    private volatile boolean mIsCancelled;
    private Object mUserInfo;

    private boolean mIsRequired;

    public Operation(boolean isRequired) {
        mIsRequired = isRequired;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void cancel() {
        mIsCancelled = true;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(Object userInfo) {
        mUserInfo = userInfo;
    }

    public boolean isRequired() {
        return mIsRequired;
    }

    @Override
    public void run() {
        if (isCancelled()) {
            return;
        }

        OperationResults results;

        try {
            results = doOperation();
        } catch (Throwable t) {
            // Catching Throwable keeps errors from escaping the worker thread. They reach the
            // listener wrapped in an Exception.
            results = new OperationResults(new Exception(t));
        }

        // Checked again because cancel may arrive while doOperation is still working.
        if (isCancelled()) {
            // Must throw away result, as the consumer doesn't want it anymore
        } else {
            if (results.error == null) {
                mListener.operationDidFinish(this, results.result);
            } else {
                Log.error("Operation '" + this + "' failed.", results.error);
                mListener.operationDidFailWithError(this, results.error);
            }
        }
    }

    @Override
    public String toString() {
        String orientationStr;
        if (this.getOrientation() == Issue.Orientation.PORTRAIT) {
            orientationStr = "Portrait";
        } else if (this.getOrientation() == Issue.Orientation.LANDSCAPE) {
            orientationStr = "Landscape";
        } else {
            orientationStr = "<invalid>";
        }

        return super.toString() + "{" +
                " issueID=" + this.getIssueID() + ", pageIndex=" + this.getPageIndex() + ", orientation=" + orientationStr + ", isCancelled=" + mIsCancelled +
                " }";
    }

    protected abstract OperationResults doOperation();

    public abstract int getIntraPagePriority();

    public abstract String getIssueID();

    public abstract Issue getIssue();

    public abstract int getPageIndex();

    public abstract Page getPage();

    public abstract Issue.Orientation getOrientation();

    /**
     * The argument's static type picks the constructor, so exactly one field is set. run treats a
     * null error as success, even when result is null.
     */
    protected static class OperationResults {
        public Object result;
        public Exception error;

        public OperationResults(Object result) {
            this.result = result;
        }

        public OperationResults(Exception error) {
            this.error = error;
        }
    }

    public static interface Listener {
        public void operationDidFinish(Operation operation, Object result);

        public void operationDidFailWithError(Operation operation, Exception error);
    }
}
