package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Button that draws its own 2x2 grid icon: a translucent dark backdrop over the whole view, with
 * four light squares around the center.
 */
public class GridImageButton extends ImageButton
{
    /**
     * The paints are kept as fields so that onDraw, which can run every frame, does not allocate
     * new objects.
     */
    private final Paint mBackgroundPaint = new Paint();
    private final Paint mSquarePaint = new Paint();

    public GridImageButton(final Context context)
    {
        super(context);
    }

    public GridImageButton(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GridImageButton(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        final int width = getWidth();
        final int height = getHeight();

        // Alpha 102 of 255 makes the black backdrop about 40% opaque.
        mBackgroundPaint.setColor(Color.argb(102, 0, 0, 0));
        canvas.drawRect(0, 0, width, height, mBackgroundPaint);

        final int kCenterX = width / 2;
        final int kCenterY = height / 2;

        // Calculate padding based on the smaller dimension.
        final int kBoxDimension = (int) (0.17f * Math.min(width, height));
        // On a 100x100 view a square is 17 px and this padding is 4 px, so the squares span
        // 29..46 and 54..71 on each axis, leaving an 8 px gap at the center.
        final int kBoxInteriorPadding = (int) (0.04f * Math.min(width, height));

        mSquarePaint.setColor(Color.argb(170, 238, 238, 238)); // Light gray.

        // Top left
        canvas.drawRect(
                kCenterX - kBoxInteriorPadding - kBoxDimension, kCenterY - kBoxInteriorPadding - kBoxDimension,
                kCenterX - kBoxInteriorPadding, kCenterY - kBoxInteriorPadding, mSquarePaint);
        // Top right
        canvas.drawRect(
                kCenterX + kBoxInteriorPadding, kCenterY - kBoxInteriorPadding - kBoxDimension,
                kCenterX + kBoxInteriorPadding + kBoxDimension, kCenterY - kBoxInteriorPadding, mSquarePaint);
        // Bottom left
        canvas.drawRect(
                kCenterX - kBoxInteriorPadding - kBoxDimension, kCenterY + kBoxInteriorPadding,
                kCenterX - kBoxInteriorPadding, kCenterY + kBoxInteriorPadding + kBoxDimension, mSquarePaint);
        // Bottom right
        canvas.drawRect(
                kCenterX + kBoxInteriorPadding, kCenterY + kBoxInteriorPadding,
                kCenterX + kBoxInteriorPadding + kBoxDimension, kCenterY + kBoxInteriorPadding + kBoxDimension, mSquarePaint);
    }
}
