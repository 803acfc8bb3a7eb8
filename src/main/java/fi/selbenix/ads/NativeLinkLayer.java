package fi.selbenix.ads;

import android.graphics.Point;

class NativeLinkLayer {

    private final String mUrl;

    NativeLinkLayer(String url) {
        mUrl = url;
    }

    /**
     * Every tap hits, so the first link layer in config order always wins.
     */
    boolean pointIntersects(Point point) {
        // A link layer covers the whole view
        return true;
    }

    public String getURL() {
        return mUrl;
    }
}
