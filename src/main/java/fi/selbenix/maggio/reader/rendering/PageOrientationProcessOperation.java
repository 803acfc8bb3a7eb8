/*
 * Renders the thumbnails of one page orientation from a bitmap decoded by the BitmapProvider,
 * scaling it to each thumbnail's size and writing it as a JPEG at quality 90 under the issue's
 * base directory through AtomicFile. A null bitmap or a failed write ends the run with an error
 * result, and the orientation is flagged as processed only after every thumbnail is written. The
 * page, issue, orientation and intra-page priority accessors are what RuleEngine reads to queue
 * and sort this operation.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.support.v4.util.AtomicFile;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PageOrientationProcessOperation extends Operation {
	private final PageOrientation mPageOrientation;
	private final BitmapProvider mBitmapProvider;

	public PageOrientationProcessOperation(final PageOrientation pageOrientation,
	                                       final BitmapProvider bitmapProvider,
	                                       final boolean isRequired) {
		super(isRequired);

		mPageOrientation = pageOrientation;
		mBitmapProvider = bitmapProvider;
	}

	@Override
	protected OperationResults doOperation() {
		File issueBaseDir = mPageOrientation.getPage().getIssue().getIssueBasePath();

		// The bitmap is decoded before the processed flag is checked, so it is obtained even when
		// no thumbnail will be written.
		Bitmap bitmap = mBitmapProvider.getBitmap();
		if (bitmap == null) {
			return new OperationResults(new Exception("decoding image returned null"));
		}

		return processThumbnails(mPageOrientation, issueBaseDir, bitmap);
	}

	private OperationResults processThumbnails(final PageOrientation pageOrientation, final File issueBasePath, final Bitmap bitmap) {
		if (!pageOrientation.areThumbnailsProcessed()) {
			for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
				Size scaledSize = mBitmapProvider.getScaledSize(bitmap, thumbnail.getSize());
				// The scaled size is truncated to whole pixels by the int casts, so a width of
				// 99.7 becomes 99.
				final Bitmap outputBitmap = ImageRenderer.drawBitmapScaled(bitmap, (int) scaledSize.width, (int) scaledSize.height, false);

				File file = new File(issueBasePath, thumbnail.getFileReference().getFilePath());
				// Any older thumbnail is removed first, so the AtomicFile write starts from no
				// existing file.
				if (file.exists()) {
					file.delete();
				}

				AtomicFile atomicFile = new AtomicFile(file);
				FileOutputStream outputStream = null;
				try {
					outputStream = atomicFile.startWrite();
					outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
					atomicFile.finishWrite(outputStream);
				} catch (final IOException ex) {
					Log.error(ex);
					// The first failed write returns at once, leaving thumbnails written earlier
					// in this loop on disk with the flag still unset, so a later run rewrites them
					// all.
					IOUtils.failSilently(atomicFile, outputStream);
					return new OperationResults(new Exception(ex));
				}
			}
			// Set only once every thumbnail is written; a later run then skips all writing.
			pageOrientation.setThumbnailsProcessed(true);
		}

		return new OperationResults(new Object());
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
	public int getIntraPagePriority() {
		// A constant 0, so in RuleEngine's PAGES mode ordering these operations tie on intra-page
		// priority.
		return 0;
	}

	@Override
	public Issue.Orientation getOrientation() {
		return mPageOrientation.getOrientation();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		// The page file path is inserted before the final two characters of the base description
		// rather than appended after them.
		buffer.insert(buffer.length() - 2, ", pageFile='" + mPageOrientation.getPageFileReference().getFilePath() + "'");
		return buffer.toString();
	}
}
