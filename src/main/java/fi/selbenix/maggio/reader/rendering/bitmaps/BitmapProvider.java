package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.Size;

/**
 * The source image from which a page orientation's thumbnails are made.
 */
public interface BitmapProvider {
    /**
     * @return the source bitmap, or null when there is none
     */
    Bitmap getBitmap();

    /**
     * @return the size to scale the bitmap to for a thumbnail of the given size
     */
    Size getScaledSize(Bitmap bitmap, Size sizeInMap);
}
