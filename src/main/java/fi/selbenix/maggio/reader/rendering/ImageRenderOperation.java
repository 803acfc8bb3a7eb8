/*
 * Decodes one page image, or one rectangular region of it, as a background Operation. The file
 * path comes from ImageRenderer.resolveImageFile. The target cache and the optional region come
 * from the ImageRenderer.ImageRenderJob stored as user info, so setUserInfo must be called before
 * doOperation runs. A whole image is decoded with sampling toward the requested size in RGB_565,
 * then scaled further by ImageRenderer.drawBitmapScaled unless the purpose is a thumbnail.
 * Failures are returned as error results instead of being thrown.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Log;

public class ImageRenderOperation extends Operation {
	private PageOrientation mPageOrientation;
	private int mWidth;
	private int mHeight;
	private int mPurpose;

	public ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int desiredPurpose) {
		super(true);
		mPageOrientation = pageOrientation;
		mWidth = width;
		mHeight = height;
		mPurpose = desiredPurpose;
	}

    @Override
	protected OperationResults doOperation() {
		boolean isThumbnail = ImagePurpose.isSizeThumbnail(mPurpose);
		String imagePath = ImageRenderer.resolveImageFile(mPageOrientation, mWidth, mHeight, isThumbnail).getAbsolutePath();

		OperationResults results;

		try {
			Rect rect = getRect();
			ImageCache imageCache = getImageCache();
			// A non-null rect means the renderer split an oversized image into tiles. Each tile
			// decodes only its own region and skips the sampling and scaling below.
			if (rect != null) {
				Log.debug("decoding region: "+rect);
				results = new OperationResults(BitmapUtils.decodeBitmapRegionFromFile(imagePath, rect, imageCache));
			} else {
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				// RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
				bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

				Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(imagePath, mWidth, mHeight, imageCache, bitmapOptions);

				if (bitmap == null) {
					results = new OperationResults(new Exception("null bitmap decoded from: " + imagePath));
				} else {
					if (!isThumbnail) {
						bitmap = ImageRenderer.drawBitmapScaled(bitmap, mWidth, mHeight, true);
					}
					results = new OperationResults(bitmap);
				}
			}
		} catch (Exception e) {
			Log.error("Exception while rendering bitmap", e);
			results = new OperationResults(new Exception("Exception while rendering bitmap"));
		} catch (OutOfMemoryError oom) {
			ImageCacheManager imageCacheManager = Maggio.getInstance().getImageCacheManager();
			if (imageCacheManager != null) {
				imageCacheManager.clearAllCaches();
			}
			Log.error("OOM while rendering bitmap, cleared caches", oom);
			results = new OperationResults(new Exception("Out of memory while rendering bitmap"));
		}

		return results;
	}

	@Override
	public int getIntraPagePriority() {
		return 0;
    }

	@Override
	public String getIssueID() {
		return getIssue().getID();
	}

	@Override
	public Issue getIssue() {
		return getPage().getIssue();
	}

	@Override
	public int getPageIndex() {
		return getPage().getIndexInIssue();
	}

	@Override
	public Page getPage() {
		return mPageOrientation.getPage();
	}

	@Override
	public Issue.Orientation getOrientation() {
		return mPageOrientation.getOrientation();
	}

	ImageCache getImageCache() {
		// The cast requires the user info to be the ImageRenderJob attached in
		// ImageRenderer.startJob. Any other object throws ClassCastException here.
		ImageRenderer.ImageRenderJob job = (ImageRenderer.ImageRenderJob)getUserInfo();
		return job.imageCache;
	}

	Rect getRect() {
		ImageRenderer.ImageRenderJob job = (ImageRenderer.ImageRenderJob)getUserInfo();
		return job.rect;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		// Inserts before the last two characters, which in Operation.toString are " }". The size
		// therefore lands inside the braces, e.g. "...isCancelled=false, size=(800, 600) }".
		buffer.insert(buffer.length() - 2, ", size=(" + mWidth + ", " + mHeight + ")");

		return buffer.toString();
	}
}
