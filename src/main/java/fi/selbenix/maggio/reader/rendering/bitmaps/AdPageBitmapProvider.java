/*
 * Supplies the image for an advertisement page: getBitmap asks the AdManager for the placeholder
 * image of the page's ad, read from the issue's ads container directory in the page's orientation,
 * and getScaledSize lets the same AdManager fit that bitmap into a box given by the image's map
 * size.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Rect;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

import java.io.File;

public class AdPageBitmapProvider implements BitmapProvider {
	private final PageOrientation mPageOrientation;
	private final AdManager mAdManager;

	public AdPageBitmapProvider(PageOrientation pageOrientation, AdManager adManager) {
		mPageOrientation = pageOrientation;
		mAdManager = adManager;
	}

	@Override
	public Bitmap getBitmap() {
		Bitmap bitmap = null;

		// Pages without an ad ID yield null, so callers must handle a missing bitmap.
		if (mPageOrientation.getPage().getAdID() != null) {
			String adId = mPageOrientation.getPage().getAdID();
			File imageDirectory = mPageOrientation.getPage().getIssue().getAdsContainerPath();
			bitmap = mAdManager.getPlaceholderImage(adId, imageDirectory,
					mPageOrientation.getOrientation() == Issue.Orientation.PORTRAIT);
		}

		return bitmap;
	}

	@Override
	public Size getScaledSize(Bitmap bitmap, Size imageSizeInMap) {
		Rect imageRect = new Rect(0, 0, (int) imageSizeInMap.width, (int)imageSizeInMap.height);
		Rect scaledRect = mAdManager.getRectForDrawingPlaceholderImage(bitmap, imageRect);

		return new Size(scaledRect.width(), scaledRect.height());
	}
}
