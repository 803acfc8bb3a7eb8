package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayResolution {
	/**
	 * Usable sizes in pixels for each orientation, with room taken off for the navbar.
	 */
	public int landscapeScreenHeight;
	public int portraitScreenHeight;
	public int landscapeScreenWidth;
	public int portraitScreenWidth;

	// Does the best effort to hide system decorations (status bar and navbar) and returns useable screen size in pixels
	public DisplayResolution(Display display, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// if navbar is on the screen, we should decrement 60dp
		int NAVBAR_THICKNESS = (int) (60 * metrics.density);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// attempt to use official APIS from Jellybean
			Point pointSmall = new Point();
			Point pointLarge = new Point();
			// The smallest and largest current sizes map to the short and long screen sides.
			display.getCurrentSizeRange(pointSmall, pointLarge);

			this.portraitScreenWidth = pointSmall.x;
			this.portraitScreenHeight = pointLarge.y;
			this.landscapeScreenWidth = pointLarge.x;
			this.landscapeScreenHeight = pointSmall.y;

		} else {
			// These calculations use Display API
			Rect noDecoSize = new Rect();
			display.getRectSize(noDecoSize);
			// The short side is always the portrait width, whatever the current rotation.
			int display_width = Math.min(noDecoSize.width(), noDecoSize.height());
			int display_height = Math.max(noDecoSize.width(), noDecoSize.height());

			int status_bar_height = 0;
			// check if generic status bar is present
			int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
			// An identifier of 0 means no such resource, so the height stays 0.
			if (resourceId > 0) {
				status_bar_height = resources.getDimensionPixelSize(resourceId);
			}

			this.portraitScreenWidth = display_width;
			this.portraitScreenHeight = display_height;
			this.landscapeScreenWidth = display_height;
			this.landscapeScreenHeight = display_width;

			// when the display area starts at the top, the status bar is counted in it
			if (noDecoSize.top == 0) {
				this.portraitScreenHeight -= status_bar_height;
				this.landscapeScreenHeight -= status_bar_height;
			}
		}
		// we're going to assume that the navbar is at the bottom in portrait and at the side in landscape
		this.portraitScreenHeight -= NAVBAR_THICKNESS;
		this.landscapeScreenWidth -= NAVBAR_THICKNESS;
	}
}
