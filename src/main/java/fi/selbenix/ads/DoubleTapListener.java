package fi.selbenix.ads;

import android.view.MotionEvent;

/**
 * Told of double taps on a web view wrapper.
 */
public interface DoubleTapListener {
    void onDoubleTap(MotionEvent event);
}
