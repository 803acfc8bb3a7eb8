/*
 * Translates orientations for analytics: an issue orientation maps to the matching
 * AnalyticsListener constant, and a display's current pixel size is turned into an issue
 * orientation.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Point;
import android.view.Display;

import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.model.Issue;

public class AnalyticsUtils {
	public static String getAnalyticsOrientation(Issue.Orientation issueOrientation) {
		if (issueOrientation == Issue.Orientation.PORTRAIT) {
			return AnalyticsListener.ORIENTATION_PORTRAIT;
		} else if (issueOrientation == Issue.Orientation.LANDSCAPE) {
			return AnalyticsListener.ORIENTATION_LANDSCAPE;
		}
		// INVALID, or a null argument, falls through to the unknown constant.
		return AnalyticsListener.ORIENTATION_UNKNOWN;
	}

	public static Issue.Orientation getOrientationFromResolution(Display display) {
		Point point = new Point();
		display.getSize(point);
		int width = point.x;
		int height = point.y;
		if (width > height) {
			return Issue.Orientation.LANDSCAPE;
		} else if (width < height) {
			return Issue.Orientation.PORTRAIT;
		}

		// A square display, e.g. 1200x1200, is neither wider nor taller, so INVALID is returned.
		return Issue.Orientation.INVALID;
	}
}
