package fi.selbenix.maggio.reader;

import android.graphics.Canvas;

import fi.selbenix.maggio.reader.util.DisplayResolution;

/**
 * Device facts shared by the reader's views and renderer.
 */
public class MaggioGlobals {
    public static final CanvasInfo CANVAS = new CanvasInfo();

    /**
     * The largest bitmap a drawing canvas accepts, known after the first page has been drawn.
     * Written and read on the main thread.
     */
    public static class CanvasInfo {
        public int MAX_BITMAP_WIDTH;
        public int MAX_BITMAP_HEIGHT;
        private boolean mInitialized;

        /**
         * Nothing in the reader reads the device info yet; the bitmap limits come from init.
         */
        public void setDeviceInfo(boolean lowMemory, DisplayResolution resolution) {
        }

        /**
         * Called on every page draw, so only the first canvas is asked for its limits.
         */
        public void init(Canvas canvas) {
            // Only the first canvas sets the limits; a later canvas with other limits changes
            // nothing.
            if (!mInitialized) {
                MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
                MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
                mInitialized = true;
            }
        }

        public boolean isInitialized() {
            return mInitialized;
        }

        /**
         * Before init both limits are zero, so every size with a positive width or height is
         * rejected.
         */
        public boolean isWithinMaxDimensions(int width, int height) {
            return width <= MAX_BITMAP_WIDTH && height <= MAX_BITMAP_HEIGHT;
        }
    }
}
