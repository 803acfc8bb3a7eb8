/*
 * Holds a float width and height and provides JSON persistence, copying, scaling and conversion to
 * an integer size. scaleToFitInSize fits the size inside a bounding box while keeping the aspect
 * ratio. It pins one side to the box, rounds the other to whole pixels, and replaces the result
 * with the box itself when that is within a pixel and closer to the original aspect ratio.
 * doubleCompare supplies the one-pixel tolerance test.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.maggio.reader.rendering.IntSize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A size with float width and height, persistable as JSON.
 * {@link #getIntSize()} converts it to an {@link IntSize}.
 */
public class Size extends BaseModel {
    public Size() {}

    public Size(final Size size) {
        this.width = size.width;
        this.height = size.height;
    }

    public Size(final float width, final float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads width and height with getInt, so after loading the fields hold whole-number values.
     */
    public Size(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        this.width = dictionary.getInt("width");
        this.height = dictionary.getInt("height");
    }

    /**
     * With less true the result is |a - b| <= eps, otherwise |a - b| > eps; for example, a = 49, b
     * = 50, eps = 1 gives true when less is true and false when it is false.
     */
    public static boolean doubleCompare(final double a, final double b, final double eps, final boolean less) {
        boolean result = true;

        final double diff = Math.abs(a - b);
        if (less) {
            if (!(diff <= eps)) {
                result = false;
            }
        } else {
            if (!(diff > eps)) {
                result = false;
            }
        }

        return result;
    }


    public static Size sizeFromRect(final Rect rect){
        return new Size(rect.width(), rect.height());
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        final JSONObject dictionary = super.jsonRepresentationInternal();

        dictionary.put("width", this.width);
        dictionary.put("height", this.height);

        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        final ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("width");
        requiredKeys.add("height");

        return requiredKeys;
    }

    public String toString() {
        return "{ " + this.width + ", " + this.height + " }";
    }

    public Size scaleToFitInSize(final Size boundingSize) {
        return this.scaleToFitInSize(boundingSize.width, boundingSize.height);
    }

    public Size scale(final float scale) {
        return new Size(width * scale, height * scale);
    }

    /**
     * The smaller of the two ratios decides which side is pinned to the bound. The other side is
     * scaled, rounded, clamped to its bound and then truncated by the int cast.
     */
    public Size scaleToFitInSize(final double boundingWidth, final double boundingHeight) {
        final double widthScale = boundingWidth / this.width;
        final double heightScale = boundingHeight / this.height;

        double scale = Math.min(widthScale, heightScale);

        Size scaledSize = new Size();

        // Keep the bounding width and scale the height, or vice versa.
        if (widthScale < heightScale) {
            // Example: 100x50 into 40x40 gives widthScale 0.4 and heightScale 0.8, so width
            // becomes 40 and height becomes min(round(20), 40) = 20, for a result of 40x20.
            scaledSize.width = (float) boundingWidth;
            scaledSize.height = (int) Math.min(Math.round(this.height * scale), boundingHeight);

        } else {
            scaledSize.width = (int) Math.min(Math.round(this.width * scale), boundingWidth);
            scaledSize.height = (float) boundingHeight;
        }

        final double scaledSizeAspectRatio = (double) scaledSize.height / scaledSize.width;
        final double boundingSizeAspectRatio = boundingHeight / boundingWidth;
        final double originalSizeAspectRatio = (double) this.height / this.width;

        // If scaledSize is within 1px of boundingSize and boundingSize has an aspect ratio closer
        // to the original one, use boundingSize instead.
        final double boundingSizeAspectDelta = Math.abs(boundingSizeAspectRatio - originalSizeAspectRatio);
        final double scaledSizeAspectDelta = Math.abs(scaledSizeAspectRatio - originalSizeAspectRatio);

        // Example: 100x103 into 50x50 first gives 49x50, and both sides are within 1 of the bound.
        // The bound's aspect ratio of 1.0 is further from 1.03 than 49x50's 1.0204, so 49x50 is
        // kept.
        if (Size.doubleCompare(scaledSize.height, boundingHeight, 1, true) &&
                Size.doubleCompare(scaledSize.width, boundingWidth, 1, true) &&
                boundingSizeAspectDelta < scaledSizeAspectDelta) {
            scaledSize = new Size((float) boundingWidth, (float) boundingHeight);
        }

        return scaledSize;

    }

    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof Size) {
            Size size = (Size) obj;
            // Exact float comparison with no tolerance.
            result = (size.width == this.width && size.height == this.height);
        }

        return result;
    }

    public int hashCode() {
        // Both sides are truncated to int before being combined, so sizes that are equal under
        // equals get equal hash codes.
        return ((int)this.width | (int)this.height);
    }

    protected Object clone() throws CloneNotSupportedException {
        return new Size(this.width, this.height);
    }

    public Size copy() {
        return new Size(this.width, this.height);
    }

    /**
     * The ints are widened to float, so 10.0 x 20.0 matches (10, 20) but 10.5 x 20.0 does not.
     */
    public boolean equals(final int width, final int height) {
        return this.width == width && this.height == height;
    }

    public IntSize getIntSize() {
        // The casts truncate toward zero; for example, 10.9 x 5.2 becomes 10 x 5.
        return new IntSize((int) width, (int) height);
    }

    public float width;
    public float height;
}
