/*
 * A GridView that passes the sizes from its width and height measure specs to a SizeListener on
 * every measure pass, before the superclass measures. The listener therefore sees the space
 * offered, not the final measured size.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class LibraryGridView extends GridView {

    private SizeListener mSizeListener;

    public LibraryGridView(Context context) {
        super(context);
    }

    public LibraryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes are read from the specs whatever their mode.
        if (mSizeListener != null) {
            mSizeListener.onSizeResolved(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSizeListener(SizeListener sizeListener) {
        mSizeListener = sizeListener;
    }

    public interface SizeListener {
        void onSizeResolved(int width, int height);
    }

}
