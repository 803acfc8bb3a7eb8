package fi.selbenix.maggio.library.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

@SuppressLint("ParcelCreator")
public class DetachableResultReceiver extends ResultReceiver {
    private WeakReference<Receiver> mRef;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Invoked by ResultReceiver. Will in turn invoke <code>onReceiveResult</code> of
     * the DetachableResultReceiver.Receiver attached via the setReceiver method.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The receiver is held weakly, so results that arrive after it has been collected or
        // cleared are silently dropped.
        Receiver receiver = mRef != null ? mRef.get() : null;

        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * Set (or clear) a weak reference to the instantiator of this ResultReceiver.
     */
    public void setReceiver(Receiver receiver) {
        // Passing null detaches the receiver. The old reference is cleared first so it is never
        // called again.
        if (mRef != null) {
            mRef.clear();
        }

        mRef = new WeakReference<Receiver>(receiver);
    }

    /**
     * Any interested-party class that implements this interface must have
     * an instance method with this signature.
     */
    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
