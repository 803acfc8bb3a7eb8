package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.maggio.reader.rendering.IntSize;

import java.io.IOException;

/**
 * Decodes page image files. The image cache parameters are not used for decoding: cached bitmaps
 * may still be on screen, so none is reused as a decode target.
 */
public class BitmapUtils {

    /**
     * Decodes one region of the file, in the file's own pixel coordinates, as RGB_565.
     */
    public static Bitmap decodeBitmapRegionFromFile(String path, Rect rect, ImageCache imageCache) throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return decoder.decodeRegion(rect, options);
        } finally {
            // The decoder holds the file's data in native memory; recycling it in finally frees it
            // even when decodeRegion throws.
            decoder.recycle();
        }
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps both sides at least
     * the requested size, so the result can be scaled down to it exactly.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, ImageCache imageCache, BitmapFactory.Options options) {
        // The caller's options are changed, and inSampleSize stays set to the chosen value after
        // the return.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // A 4000x3000 file asked for at 900x700: halving gives 2000x1500, then 1000x750; the next
        // step, 500x375, is too small, so the sample size is 4.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Reads only the image header.
     */
    public static IntSize decodeSizeFromBitmapFile(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // decodeFile returns null instead of throwing on an unreadable file, so a missing size is
        // the only sign of failure here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot read image size of '" + path + "'.");
        }
        return new IntSize(options.outWidth, options.outHeight);
    }
}
