/*
 * Turns requests for a page orientation's image into bitmaps delivered to RenderListeners, serves
 * memory-cache hits at once and shares one decode among identical requests. renderImage first
 * reads the file's real dimensions on a private HandlerThread, then continues on the main-thread
 * handler. There it may split an oversized size into tiles and checks the cache; on a miss it
 * either joins a matching job or records a new ImageRenderJob in mJobs and queues an
 * ImageRenderOperation on the RuleEngine. Finished operations are posted back to the main thread,
 * cached, removed from mJobs and handed to each listener still reachable. Listeners are held
 * weakly, and cancelRenderings detaches one.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.util.BitmapTiler;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageRenderer implements Operation.Listener {
	/**
	 * rect is null for a whole image and the tile's region otherwise. isFullCacheHit is true only
	 * when the bitmap came straight from the memory cache.
	 */
	public interface RenderListener {
		/**
		 * @param width  The used width for rendering, not necessarily requested width
		 * @param height The used height for rendering, not necessarily requested height
		 * @param bitmap Reference counted bitmap. After render listener's onRenderImage has ended, the
		 *               {@link ReferenceCount} will be released by the renderer.
		 */
		public void onRenderImage(fi.selbenix.maggio.reader.model.PageOrientation pageOrientation, int width, int height, ReferenceCount<Bitmap> bitmap, int imagePurpose, boolean isFullCacheHit, Rect rect);
	}

    private RuleEngine mRuleEngine;
    private Handler mMainThreadHandler; // Results handler
    private Handler mBackgroundThreadHandler; // Work handler
	/**
	 * Jobs that have been started and have not yet finished, failed or been cancelled. A new
	 * request matching one of these attaches its listener to it instead of decoding again.
	 */
	private ArrayList<ImageRenderJob> mJobs;
	public ImageRenderer(RuleEngine ruleEngine) {
		this(ruleEngine, null);
	}

	public ImageRenderer(RuleEngine ruleEngine, ImageCache imageCache) {
		mRuleEngine = ruleEngine;
		mJobs = new ArrayList<ImageRenderJob>();

		// Each renderer starts its own looper thread for the size checks. The no-argument Handler
		// binds to the calling thread's Looper, so the constructor must run on a thread that has
		// one.
		HandlerThread backgroundThread = new HandlerThread(this.toString());
		backgroundThread.start();

		mBackgroundThreadHandler = new Handler(backgroundThread.getLooper());
		mMainThreadHandler = new Handler();
	}

	/**
	 * Only shrinks: if the target is larger than the source in either dimension, the source is
	 * returned unchanged. On API 16 and later it first halves while the width exceeds twice the
	 * target, then does one final filtered scale to the exact size, which may change the aspect
	 * ratio. E.g. 3200 wide to 700 goes 3200, 1600, 800, then 700.
	 */
	protected static Bitmap drawBitmapScaled(Bitmap sourceImageBitmap, int width, int height, boolean recycleSourceImageBitmap) {
		if (sourceImageBitmap == null) {
			throw new IllegalArgumentException("sourceBitmap must be non null");
		}

		if (width > sourceImageBitmap.getWidth() || height > sourceImageBitmap.getHeight()) {
			return sourceImageBitmap;
		}

		Bitmap bitmap = sourceImageBitmap;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Halve the size step by step before the final scaling
			while (bitmap.getWidth() > width * 2) {
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
				Log.verbose("drawBitmapScaled create created new bitmap of size: %d x %d", bitmap.getWidth(), bitmap.getHeight());
			}
		}

		if (bitmap.getWidth() > width) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		} else {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		return bitmap;
	}

	static File resolveImageFile(PageOrientation pageOrientation, int width, int height, boolean isThumbnail) {
		return new File(pageOrientation.getPage().getIssue().getIssueBasePath(), resolveRelativeImageFilename(pageOrientation, width, height, isThumbnail));
    }

	/**
	 * Concatenates page GUID, orientation number, size and purpose, plus the rect for a tile. E.g.
	 * GUID "abc", orientation 1, 800x600, purpose 3 gives "abc1:800:600:3", and a tile adds
	 * ":0:0:400:300". Each tile therefore gets its own cache entry.
	 */
	static String makeCacheKey(PageOrientation pageOrientation, int width, int height, int imagePurpose, Rect rect) {
		StringBuilder cacheKeyBuilder = new StringBuilder();
		cacheKeyBuilder.append(pageOrientation.getPage().getGuid());
		cacheKeyBuilder.append(pageOrientation.getOrientation().toInt());
		cacheKeyBuilder.append(':');
		cacheKeyBuilder.append(width).append(':').append(height).append(':').append(imagePurpose);
		if (rect != null) {
			cacheKeyBuilder.append(':');
			cacheKeyBuilder.append(rect.left).append(':').append(rect.top).append(':').append(rect.right).append(':').append(rect.bottom);
		}

		return cacheKeyBuilder.toString();
	}

	/**
	 * A page with an ad ID may only be rendered as a thumbnail. For thumbnails the loop keeps the
	 * last entry in list order that is at least the request in both dimensions; if none is, the
	 * last thumbnail is used. E.g. 300x400 against 200x260, 400x520 and 800x1040 picks 800x1040.
	 */
	static String resolveRelativeImageFilename(PageOrientation pageOrientation, int width, int height, boolean isThumbnail) {
		String imagePath;

		if (pageOrientation.getPage().getAdID() != null && !isThumbnail) {
			throw new IllegalArgumentException("cannot render full size image for ads");
		}

		if (isThumbnail) {
			imagePath = null;
			for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
				if (width <= thumbnail.getSize().width && height <= thumbnail.getSize().height) {
					imagePath = thumbnail.getFileReference().getFilePath();
				}
			}
			if (imagePath == null) {
				// If we don't get anything by looking through the sizes, take the last one
				imagePath = pageOrientation.getThumbnails().get(pageOrientation.getThumbnails().size() - 1).getFileReference().getFilePath();
			}
		} else { // Requesting full size
			imagePath = pageOrientation.getPageFileReference().getFilePath();
		}

		return imagePath;
	}

	static ImageCache resolveImageCache(int imagePurpose) {
		return Maggio.getInstance().getImageCache(resolveImageCacheId(imagePurpose));
	}

	/**
	 * Thumbnail purposes map to cache 1, every other purpose to cache 2.
	 */
	static int resolveImageCacheId(int imagePurpose) {
		return ImagePurpose.isSizeThumbnail(imagePurpose) ? 1 : 2;
	}

	/**
	 * Returns at once. The file header is read on the background thread, and the rest runs later
	 * on the main thread. Exceptions there, such as a missing base path, are only logged, and the
	 * listener gets no callback.
	 */
	public void renderImage(final RenderListener listener, final PageOrientation pageOrientation, final IntSize uncheckedSize, final int imagePurpose) {
		mBackgroundThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				final IntSize checkedSize = checkImageSize(pageOrientation, uncheckedSize, ImagePurpose.isSizeThumbnail(imagePurpose));

				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							renderImageWithCheckedSize(listener, pageOrientation, checkedSize, imagePurpose);
						} catch (Exception e) {
							Log.error(e);
						}
					}
				});
			}
		});
	}

	/**
	 * If either requested dimension exceeds the file, the file's whole size is returned, not just
	 * the oversized dimension. E.g. 2000x1000 against a 1600x1200 file gives 1600x1200. An
	 * unreadable header falls back to the requested size.
	 */
	private IntSize checkImageSize(PageOrientation pageOrientation, IntSize requestedSize, boolean isThumbnail) {
		File imageFile = resolveImageFile(pageOrientation, requestedSize.width, requestedSize.height, isThumbnail);

		IntSize imageSize;
		try {
			imageSize = BitmapUtils.decodeSizeFromBitmapFile(imageFile.getAbsolutePath());
		} catch (IOException e) {
			Log.error(e);

			return requestedSize;
		}

		boolean maxSizeReached = (requestedSize.width > imageSize.width || requestedSize.height > imageSize.height);
		IntSize bestSize = maxSizeReached ? imageSize : requestedSize;

		return bestSize;
	}

	private void renderImageWithCheckedSize(final RenderListener listener, final PageOrientation pageOrientation, IntSize size, final int imagePurpose) {
		final int width = size.width;
		final int height = size.height;
		
		// When the canvas limits are known and the size exceeds them, the image is cut into tiles
		// no larger than half the size and no larger than the canvas maximum. E.g. 4000x3000 with
		// both maxima 2048 gives 2000x1500 tiles. Each tile becomes its own job with the full
		// width and height and its rect.
		if (MaggioGlobals.CANVAS.isInitialized() && !MaggioGlobals.CANVAS.isWithinMaxDimensions(width, height)) {
			BitmapTiler imageTiles = new BitmapTiler(
				width, height,
				Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH, width / 2), Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT, height / 2)
			);
			for (Rect rect : imageTiles.allTiles()) {
				if (Log.isDebug()) Log.debug("submitting rect "+rect+" for decoding");
				renderImage(listener, pageOrientation, width, height, imagePurpose, rect);
			}
		} else {
			renderImage(listener, pageOrientation, width, height, imagePurpose, null);
		}
	}

	private void renderImage(final RenderListener listener, final PageOrientation pageOrientation, final int width, final int height, final int imagePurpose, Rect rect) {
		if (pageOrientation.getPage().getIssue().getIssueBasePath() == null) {
			throw new IllegalStateException("Issue must have base path");
		}
		if (width <= 0 || height <= 0) {
			throw new UnsupportedOperationException("Width and height must be more than zero (" + width + ", " + height + ")");
		}

		resolveImageCacheId(imagePurpose);
		ImageCache imageCache = resolveImageCache(imagePurpose);

		String cacheKey = makeCacheKey(pageOrientation, width, height, imagePurpose, rect);

		// A hit returns a reference owned here. It is released right after the listener returns,
		// as the RenderListener contract states.
		ReferenceCount<Bitmap> bitmapRef = imageCache.getBitmapFromMemCache(cacheKey);

		if (bitmapRef != null) { // we have cached whole image
			listener.onRenderImage(pageOrientation, width, height, bitmapRef, imagePurpose, true, rect);
			bitmapRef.release();
			imageCache.getStats().log(width, height,null, null, true, null);
		} else {
			ImageRenderJob existingMatchingJob = null;
			for (ImageRenderJob job : mJobs) {
				// Jobs match on the same PageOrientation instance, width, height and rect, where
				// two null rects also match. The null check keeps equals from being called on a
				// missing job rect.
				if (job.pageOrientation == pageOrientation && job.width == width && job.height == height && (job.rect != null && job.rect.equals(rect) || job.rect==rect)) {
					existingMatchingJob = job;
					break;
				}
			}
			if (existingMatchingJob != null) {
				Log.debug("identical job already submitted");

				// Make sure this listener is in the job
				boolean listenerFound = false;
				for (WeakReference<RenderListener> jobListenerRef : existingMatchingJob.listeners) {
					RenderListener jobListener = jobListenerRef.get();
					// A cleared weak reference never matches, so a collected listener does not
					// count as present.
					if (jobListener != null && jobListener == listener) {
						listenerFound = true;
						break;
					}
				}
				if (listenerFound == false) {
					existingMatchingJob.listeners.add(new WeakReference<RenderListener>(listener));
				}

				return;
			} else if (ImagePurpose.isSizeThumbnail(imagePurpose)) {
				// The thumbnail list must exist because resolveRelativeImageFilename reads it. A
				// request that joins an existing job skips this check.
				if (!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails() == null) {
					throw new IllegalStateException("Thumbnails must exist");
				}
			}
			ImageRenderJob job         = new ImageRenderJob();
			job.pageOrientation = pageOrientation;
			job.width        = width;
			job.height       = height;
			job.listeners    = new ArrayList<WeakReference<RenderListener>>();
			job.listeners.add(new WeakReference<RenderListener>(listener));
			job.imagePurpose = imagePurpose;
			job.cacheKey     = cacheKey;
			job.imageCache   = imageCache;
			job.rect         = rect;

			mJobs.add(job);
			// The job goes into mJobs before the operation is queued. A repeat request arriving
			// before the decode ends then joins this job.
			startJob(job);
		}

		// Only used in debug mode
		if (Log.isDebug()) {
			Log.debug(imageCache.getStats().dumpToString());
		}
	}

	/**
	 * Cancels all the renderings this listener has "owned".
	 * This will bypass and clear all owned jobs if there aren't any listeners for a job, instead
	 * cancelling it and clearing it from the job queue.
	 */
	public void cancelRenderings(RenderListener listener) {
		// Removes the given listener and any cleared weak references from every job, stepping the
		// index back after each removal so no entry is skipped. A job left with no listeners has
		// its operation cancelled and is flagged. A result already posted for it is still cached
		// but not delivered.
		ArrayList<ImageRenderJob> removeable = new ArrayList<ImageRenderJob>();

		for (ImageRenderJob job : mJobs) {
			for (int j = 0; j < job.listeners.size(); j++) {
				WeakReference<RenderListener> jobListenerRef = job.listeners.get(j);
				RenderListener jobListener = jobListenerRef.get();
				if (jobListener != null && jobListener != listener) {
					continue;
				}
				job.listeners.remove(jobListenerRef);
				j--;

				if (job.listeners.size() == 0) {
					removeable.add(job);
					job.operation.cancel();
					job.isCancelled = true;
					Log.info("Cancelling job " + job);
				}
			}
		}

		if (Log.isDebug()) {
			Log.debug("found " + removeable.size() + " jobs to be cancelled");
		}

		// Remove unused jobs
		mJobs.removeAll(removeable);
	}

	/**
	 * Attaching the job as user info lets the operation read its cache and rect. It also lets the
	 * callbacks find the job again.
	 */
	private void startJob(ImageRenderJob job) {
		if (Log.isVerbose()) {
			Log.verbose("startJob, width: " + job.width + ", height: " + job.height + ", imagePurpose: " + ImagePurpose.toString(job.imagePurpose) + ", pageIndex: " + job.pageOrientation.getPage().getIndexInIssue());
		}

		ImageRenderOperation imageRenderOperation = new ImageRenderOperation(job.pageOrientation, job.width, job.height, job.imagePurpose);
		imageRenderOperation.setListener(this);

		imageRenderOperation.setUserInfo(job);

		job.operation = imageRenderOperation;

		mRuleEngine.addOperation(imageRenderOperation);
	}

	@Override
	public void operationDidFinish(final Operation operation, final Object result) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap             = (Bitmap) result;
				ImageRenderJob     job                = (ImageRenderJob) operation.getUserInfo();

				ImageCache imageCache = job.imageCache;
				String cacheKey       = job.cacheKey;

				ReferenceCount<Bitmap> bitmapRef = null;

				if (cacheKey != null && imageCache != null) {
					bitmapRef = imageCache.addBitmapToCache(cacheKey, bitmap);
				}

				mJobs.remove(job);
				if (!job.isCancelled) {
					for (WeakReference<RenderListener> jobListenerRef : job.listeners) {
						RenderListener jobListener = jobListenerRef.get();
						if (jobListener != null) {
							jobListener.onRenderImage(job.pageOrientation, job.width, job.height, bitmapRef, job.imagePurpose, false, job.rect);
						}
					}
				}

				// Releases the reference returned by addBitmapToCache once all listeners have
				// had it, or at once for a cancelled job.
				if (bitmapRef != null) {
					bitmapRef.release();
				}
			}
		});
	}

	@Override
	public void operationDidFailWithError(final Operation operation, Exception error) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();

				// Remove a failed job
				mJobs.remove(job);

				if (!job.isCancelled) {
					for (WeakReference<RenderListener> jobListenerRef : job.listeners) {
						jobListenerRef.get();
					}
				}
			}
		});
	}

	/**
	 * Per-request state shared by the renderer, its operation and the callbacks. It holds the
	 * target size and rect, the cache and key for the result, the weakly held listeners, and the
	 * cancelled flag checked before delivery.
	 */
	static class ImageRenderJob {
		PageOrientation pageOrientation;
		int width;
		int height;
		ArrayList<WeakReference<RenderListener>> listeners;
		int imagePurpose;
		ImageCache imageCache;
		String cacheKey;

		boolean isCancelled;

		Operation operation;
		Rect rect;
	}
}
