/*
 * Debug helper that draws a label onto a bitmap.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import fi.selbenix.richiekit.Log;

/**
 * Used for development debug functions and similar
 */
public class DebugUtils {
	// you cant instantiate DebugUtils
	private DebugUtils() {
	}

	/**
	 * Draws the text in red at size 100 with its left end and baseline at the bitmap's centre;
	 * failures, such as Canvas rejecting an immutable bitmap, are logged rather than thrown.
	 */
	public static void writeBitmap(Bitmap theBitmap, String theText) {
		try {
			Canvas canvas = new Canvas(theBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.RED);
			paint.setTextSize(100);
			int cx = theBitmap.getWidth() / 2;
			int cy = theBitmap.getHeight() / 2;
			canvas.drawText(theText, cx, cy, paint);
		} catch (Exception theException) {
			Log.error("write bitmap failed: " + theException);
		}
	}

}
