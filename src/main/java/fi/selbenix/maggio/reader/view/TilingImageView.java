package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ImageView that draws bitmap tiles over its own image. Tile rects are in the coordinates of
 * the full image set with setFullSize and are scaled to the view size when drawn.
 */
public class TilingImageView extends ImageView {
    /**
     * Tiles are drawn in insertion order, later ones on top. Replacing a tile keeps the place of
     * the first tile with that rect.
     */
    private final Map<Rect, Bitmap> mTiles = new LinkedHashMap<>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mDestination = new RectF();
    private int mFullWidth;
    private int mFullHeight;

    public TilingImageView(Context context) {
        super(context);
    }

    public void setFullSize(int width, int height) {
        mFullWidth = width;
        mFullHeight = height;
    }

    /**
     * A tile with the same rect replaces the earlier one.
     */
    public void addTile(Rect rectInFullImage, Bitmap tile, boolean invalidate) {
        // The key is copied because a Rect is mutable, and a change to the caller's rect would
        // break the map lookup.
        mTiles.put(new Rect(rectInFullImage), tile);
        if (invalidate) {
            invalidate();
        }
    }

    /**
     * Drops every tile, so the caller may release their bitmaps.
     */
    public void clearTiles(boolean invalidate) {
        mTiles.clear();
        if (invalidate) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no full size there is nothing to scale against, and this check keeps the division
        // from being by zero.
        if (mTiles.isEmpty() || mFullWidth <= 0 || mFullHeight <= 0) {
            return;
        }
        // A full width of 2000 shown 500 wide gives a scale of 0.25, so a tile with left 1000 is
        // drawn from x 250.
        float scaleX = (float) getWidth() / mFullWidth;
        float scaleY = (float) getHeight() / mFullHeight;
        for (Map.Entry<Rect, Bitmap> tile : mTiles.entrySet()) {
            Rect rect = tile.getKey();
            mDestination.set(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY);
            // A null source rect draws the whole tile bitmap into the destination.
            canvas.drawBitmap(tile.getValue(), null, mDestination, mPaint);
        }
    }
}
