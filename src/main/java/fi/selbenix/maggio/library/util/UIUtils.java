package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.squareup.picasso.Picasso;

public class UIUtils {
    /**
     * The process-wide Picasso instance.
     */
    public static Picasso getPicasso(Context context) {
        // Picasso.with returns the same singleton for every context.
        return Picasso.with(context);
    }

    /**
     * Height in pixels of the text wrapped to widthPx, laid out as a TextView would.
     */
    public static int getTextHeight(String text, int widthPx, float textSizePx, Typeface typeface) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setTypeface(typeface);
        // Line spacing multiplier 1, extra 0 and font padding included match the TextView
        // defaults, so the height equals what a TextView of that width would need.
        StaticLayout layout = new StaticLayout(text, paint, widthPx, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        return layout.getHeight();
    }
}
