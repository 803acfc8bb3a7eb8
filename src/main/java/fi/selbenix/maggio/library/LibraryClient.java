/*
 * Binds to IssueDownloadService and forwards issue download requests to it. Requests made before
 * the bind completes are queued and replayed in onServiceConnected. mService, mBound and the queue
 * are shared between caller threads and the connection callbacks under mServiceLock. connect must
 * be called before any request is served; disconnect unbinds and drops queued requests if the bind
 * never completed.
 */
package fi.selbenix.maggio.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import fi.selbenix.maggio.library.service.IssueDownloadService;

import java.util.ArrayList;

public class LibraryClient {
    private Context mContext;
    private IssueDownloadService mService;
    private ConnectionCallbacks mConnectionListener;
    /**
     * Guards mService, mBound, mPendingEntries and mBindRequested across callers and the
     * connection callbacks.
     */
    private final Object mServiceLock = new Object();
    /**
     * Created on the first request made while unbound. It keeps duplicates, so two requests for
     * the same issue are both replayed.
     */
    private ArrayList<PendingEntry> mPendingEntries;
    private boolean mBound = false;
    /**
     * The result of bindService. It is true when an unbind is owed even though no connection has
     * arrived yet.
     */
    private boolean mBindRequested = false;

    public LibraryClient(Context context, ConnectionCallbacks listener) {
        mContext = context;
        mConnectionListener = listener;
    }

    public void connect() {
        Intent intent = new Intent(mContext, IssueDownloadService.class);
        // If bindService returns false, disconnect later skips unbindService, and queued requests
        // stay queued.
        mBindRequested = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A bind still pending is given up, together with the requests queued for it.
     */
    public void disconnect() {
        synchronized (mServiceLock) {
            // onDisconnected is reported only when a connection had actually been made.
            if (mBound) {
                mContext.unbindService(mConnection);
                mBound = false;
                mConnectionListener.onDisconnected();
            } else if (mBindRequested) {
                mContext.unbindService(mConnection);
                // Requests queued for a bind that never completed are discarded here.
                if (mPendingEntries != null) {
                    mPendingEntries.clear();
                }
            }
            mBindRequested = false;
        }
    }

    public boolean isConnected() {
        return mBound;
    }

    public void downloadIssue(Uri issueUri, DownloadCallbacks callbacks) {
        synchronized (mServiceLock) {
            if (mBound) {
                // Goes straight to the service once bound; otherwise the request waits in the
                // queue for onServiceConnected.
                mService.toggleIssueDownload(issueUri, callbacks);
            } else {
                if (mPendingEntries == null) {
                    mPendingEntries = new ArrayList<>(1);
                }
                mPendingEntries.add(new PendingEntry(issueUri, callbacks));
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            IssueDownloadService.ServiceBinder binder = (IssueDownloadService.ServiceBinder) service;

            synchronized (mServiceLock) {
                // The binder is cast to the service's own binder type, so this connection works
                // only for an in-process IssueDownloadService.
                mService = binder.getService();
                mBound = true;
                mConnectionListener.onConnected();

                // post-connection actions here, such as the pending download requests
                if (mPendingEntries != null && !mPendingEntries.isEmpty()) {
                    for (PendingEntry entry : mPendingEntries) {
                        // Replaying holds the same lock, which Java lets the thread re-enter.
                        // mBound is already true, so each call goes directly to the service and
                        // never adds to the list being iterated.
                        downloadIssue(entry.issueUri, entry.callbacks);
                    }
                    mPendingEntries.clear();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (mServiceLock) {
                // After an unexpected disconnect mBindRequested stays true, and new requests are
                // queued until onServiceConnected runs again.
                mBound = false;
                mConnectionListener.onDisconnected();
            }
        }
    };

    /**
     * One queued download request: the issue URI and the callbacks to hand to the service.
     */
    static class PendingEntry {
        final Uri issueUri;
        final DownloadCallbacks callbacks;

        private PendingEntry(Uri issueUri, DownloadCallbacks callbacks) {
            this.issueUri = issueUri;
            this.callbacks = callbacks;
        }
    }

    /**
     * No-op implementation that callers can extend to override only the callback they need.
     */
    public static class ConnectionCallbacksSupport implements ConnectionCallbacks {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }
    }

    /**
     * Receives the ready issue's URI and an Intent supplied by the service.
     */
    public interface DownloadCallbacks {
        void onIssueReady(Uri issueUri, Intent intent);
    }

    public interface ConnectionCallbacks {
        void onConnected();
        void onDisconnected();
    }
}
