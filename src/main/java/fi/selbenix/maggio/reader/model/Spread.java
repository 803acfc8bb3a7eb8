/*
 * Models one spread of an issue, made of an optional left page and an optional right page, and
 * works out where those pages sit when drawn. It is read from and written back to a JSON
 * dictionary through the BaseModel hooks, and setting a page also points that page back at this
 * spread. The layout methods need the Issue given through setIssue. frameForBoundingSize sizes the
 * whole spread, frameForPage places one page, and combinedFrameOfPages sets two pages side by
 * side. gridThumbnailSizeForPage and allImageSizes chain these to get the image sizes a page
 * needs, and a forced page orientation, where set, replaces the orientation the caller asks for.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Spread extends BaseModel {
	private Issue mIssue;
	private Page mLeftPage;
	private Page mRightPage;
	/**
	 * INVALID means no forced orientation: hasForcedPageOrientation tests against it, and
	 * serialization writes the key only when the value differs.
	 */
	private Issue.Orientation mForcedPageOrientation = Issue.Orientation.INVALID;
	private int mIndexInIssue;

	public Spread() {
	}

	public Spread(JSONObject dictionary) throws JSONParsingException, JSONException {
		super(dictionary);
		// Each page is optional on its own; the setters also give the new Page a back-reference to
		// this spread.
		if (dictionary.has("leftPage")) {
			setLeftPage(new Page(dictionary.getJSONObject("leftPage")));
		}
		if (dictionary.has("rightPage")) {
			setRightPage(new Page(dictionary.getJSONObject("rightPage")));
		}
		if (dictionary.has("forcedPageOrientation")) {
			mForcedPageOrientation = Issue.Orientation.fromInt(
					dictionary.getInt("forcedPageOrientation"));
		}
		// getInt throws JSONException when the key is absent or not a number.
		mIndexInIssue = dictionary.getInt("indexInIssue");
	}

	@Override
	protected JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject dictionary = super.jsonRepresentationInternal();
		// Absent pages and an unset forced orientation are left out, matching the keys the
		// constructor treats as optional.
		if (getLeftPage() != null) {
			dictionary.put("leftPage", getLeftPage().jsonRepresentation());
		}
		if (getRightPage() != null) {
			dictionary.put("rightPage", getRightPage().jsonRepresentation());
		}
		if (hasForcedPageOrientation()) {
			dictionary.put("forcedPageOrientation", getForcedPageOrientation().toInt());
		}
		dictionary.put("indexInIssue", mIndexInIssue);
		return dictionary;
	}

	@Override
	protected void awakeFromJSONRepresentation(JSONObject dictionary) {
		super.awakeFromJSONRepresentation(dictionary);
		if (getLeftPage() != null) {
			getLeftPage().awakeFromJSONRepresentation();
		}
		if (getRightPage() != null) {
			getRightPage().awakeFromJSONRepresentation();
		}
	}

	@Override
	protected boolean isValidJSON(JSONObject dictionary) throws JSONParsingException {
		boolean valid = false;
		if (super.isValidJSON(dictionary)) {
			// isNull is true for a missing key as well as for an explicit JSON null, so a spread
			// is rejected only when neither page is present; one page is enough.
			if (dictionary.isNull("leftPage") && dictionary.isNull("rightPage")) {
				Log.error("Dictionary is missing keys 'leftPage' and/or 'rightPage', json: " +
						"'" + dictionary + "'.");
			} else {
				valid = true;
			}
		}
		return valid;
	}

	@Override
	protected ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("indexInIssue");
		return requiredKeys;
	}

	@Override
	public String toString() {
		return "Spread@" + Integer.toHexString(super.hashCode()) + "{ indexInIssue=" + mIndexInIssue
				+ ", leftPage=" + ((mLeftPage != null) ? mLeftPage.getIndexInIssue() : "none")
				+ ", rightPage=" + ((mRightPage != null) ? mRightPage.getIndexInIssue() : "none")
				+ ((hasForcedPageOrientation()) ?
						", forcedPageOrientation=" + mForcedPageOrientation : "")
				+ " }";
	}

	public Page getLeftPage() {
		return mLeftPage;
	}

	/**
	 * leftPage must not be null, because its setSpread is called straight away; a null argument
	 * throws NullPointerException.
	 */
	public void setLeftPage(Page leftPage) {
		mLeftPage = leftPage;
		mLeftPage.setSpread(this);
	}

	public Page getRightPage() {
		return mRightPage;
	}

	/**
	 * Same non-null rule as setLeftPage.
	 */
	public void setRightPage(Page rightPage) {
		mRightPage = rightPage;
		mRightPage.setSpread(this);
	}

	/*
	 * Set and get the index of the spread in the issue.
	 */
	public int getIndexInIssue() {
		return mIndexInIssue;
	}

	public void setIndexInIssue(int indexInIssue) {
		mIndexInIssue = indexInIssue;
	}

	public Issue.Orientation getForcedPageOrientation() {
		return mForcedPageOrientation;
	}

	public void setForcedPageOrientation(Issue.Orientation forcedPageOrientation) {
		mForcedPageOrientation = forcedPageOrientation;
	}

	public boolean hasForcedPageOrientation() {
		return (mForcedPageOrientation != Issue.Orientation.INVALID);
	}

	public Issue getIssue() {
		return mIssue;
	}

	public void setIssue(Issue issue) {
		mIssue = issue;
	}

	/**
	 * Counts the present pages, so the result is 1 or 2. A spread with no pages throws here, and
	 * so does every layout method that calls this.
	 */
	public int getPageCount() {
		int count = 0;
		if (mLeftPage != null) {
			count++;
		}
		if (mRightPage != null) {
			count++;
		}
		if (count == 0) {
			throw new IllegalStateException("Spread doesn't have pages '" + this + "'");
		}
		return count;
	}

	/**
	 * Prefers the left page, so in a two-page spread the first page is the left one and
	 * getLastPage returns the right one; both return null only when there are no pages.
	 */
	public Page getFirstPage() {
		return (mLeftPage != null) ? mLeftPage : (mRightPage != null) ? mRightPage : null;
	}

	public Page getLastPage() {
		return (mRightPage != null) ? mRightPage : (mLeftPage != null) ? mLeftPage : null;
	}

	public ArrayList<Page> getPages() {
		ArrayList<Page> pages = new ArrayList<>();
		if (mLeftPage != null) {
			pages.add(mLeftPage);
		}
		if (mRightPage != null) {
			pages.add(mRightPage);
		}
		return pages;
	}

	/**
	 * True only for a lone fullscreen page in a spread-layout issue that has a landscape page
	 * orientation. Without an issue it logs an error and returns false.
	 */
	public boolean getShouldUseLandscapeLayoutForThumbnails() {
		boolean shouldUse = false;
		if (mIssue == null) {
			Log.error("Issue is missing");
		} else if ((getPageCount() == 1) && getIssue().usesSpreadLayout()
				&& getFirstPage().wantsFullscreenLayout()
				&& getFirstPage().hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE)) {
			shouldUse = true;
		}
		return shouldUse;
	}

	/**
	 * Returns the page's frame inside a spread of spreadSize. With two pages and no forced
	 * one-page layout it takes the frame from combinedFrameOfPages; otherwise it sizes the page
	 * alone and picks a horizontal position by layout mode. The frame is centred vertically at the
	 * end.
	 */
	public Rect frameForPage(Page page, Size spreadSize, Issue.Orientation spreadOrientation,
			boolean centerSpreadMidPoint, boolean forceOnePageLayout, boolean canUpscale,
			boolean canSwitchToAdPageLandscapeThumbnail) {
		Size pageViewSize = null;
		Issue.Orientation pageOrientation = spreadOrientation;
		// The forced orientation replaces the caller's orientation, but the landscape-ad case
		// below can still override it.
		if (hasForcedPageOrientation()) {
			pageOrientation = getForcedPageOrientation();
		}
		Rect pageViewFrame = new Rect();
		if ((getPageCount() == 1) || forceOnePageLayout) {
			float halfScreenWidth =
					getIssue().getScreenSizeForOrientation(spreadOrientation).width / 2.0f;
			// A spread narrower than half the screen width counts as thumbnail-sized. For example,
			// a 1200-wide screen gives 600, so a 300-wide spread qualifies.
			boolean isSizeForThumbnails = (spreadSize.width < halfScreenWidth);
			boolean useSpreadModeForcedLandscapeAds = (canSwitchToAdPageLandscapeThumbnail
					&& isSizeForThumbnails && getShouldUseLandscapeLayoutForThumbnails());
			if (useSpreadModeForcedLandscapeAds) {
				pageOrientation = Issue.Orientation.LANDSCAPE;
			}
			// Copied so that halving the width below does not change the caller's spreadSize.
			Size pageBoundingSize = spreadSize.copy();
			if (centerSpreadMidPoint) {
				if (getIssue().usesSpreadLayout() && !useSpreadModeForcedLandscapeAds
						&& !getFirstPage().wantsFullscreenLayout()) {
					// We're doing pages in separate views, so adjust the bounding size accordingly.
					pageBoundingSize.width = (int) (pageBoundingSize.width / 2.0);
				}
			}
			if (page.wantsFullscreenLayout()) {
				// Fullscreen pages fill the bounding box, one unit shorter than its height,
				// instead of keeping the image's aspect ratio.
				pageViewSize = new Size(pageBoundingSize.width, pageBoundingSize.height-1.0f);
			} else {
				pageViewSize = page.scaledImageSize(pageBoundingSize, pageOrientation, canUpscale);
			}
			pageViewFrame.left = 0;
			pageViewFrame.top = 0;
			pageViewFrame.right = (int) pageViewSize.width;
			pageViewFrame.bottom = (int) pageViewSize.height;
			if (getIssue().usesSpreadLayout()) {
				if (useSpreadModeForcedLandscapeAds || page.wantsFullscreenLayout()) {
					// Forced landscape ads and fullscreen pages are centred across the whole
					// spread width.
					pageViewFrame.offsetTo((int) (spreadSize.width - pageViewSize.width)/2, 0);
				} else if (!forceOnePageLayout) {
					// Places the page against the midpoint: a left page is right-aligned to
					// pageBoundingSize.width, and a right page starts there. For example, a
					// 1000-wide spread halved to 500 with a 400-wide page puts a left page at
					// 100–500 and a right page at 500–900.
					pageViewFrame.offsetTo((int) ((page == getLeftPage()) ?
							pageBoundingSize.width - pageViewSize.width : pageBoundingSize.width), 0);
				} else {
					pageViewFrame.offsetTo((int) (spreadSize.width - pageViewSize.width)/2, 0);
				}
			} else {
				pageViewFrame.offsetTo((int) (spreadSize.width - pageViewSize.width)/2, 0);
			}
		} else {
			// The two-page path supports only the midpoint-centred layout.
			Assertions.assertTrue(centerSpreadMidPoint);
			Rect leftPageFrame = new Rect();
			Rect rightPageFrame = new Rect();
			combinedFrameOfPages(spreadSize, pageOrientation, canUpscale, getLeftPage(),
					getRightPage(), leftPageFrame, rightPageFrame);
			// Picks the matching frame by identity; any page object other than the left page gets
			// the right page's frame.
			pageViewFrame = (page == getLeftPage()) ? leftPageFrame : rightPageFrame;
		}
		// Vertical centring for every path: a spread height of 600 and a frame height of 500 give
		// a top of 50.
		pageViewFrame.offsetTo(pageViewFrame.left, (int) ((spreadSize.height-pageViewFrame.height())/2.0));
		return pageViewFrame;
	}

	/**
	 * Fits the whole spread into boundingSize. The asserts require a positive size, a valid
	 * orientation and an issue.
	 */
	public Rect frameForBoundingSize(Size boundingSize, Issue.Orientation orientation) {
		Assertions.assertTrue(boundingSize.width > 0.0f && boundingSize.height > 0.0f);
		Assertions.assertTrue(orientation.isValid());
		Assertions.assertTrue(getIssue() != null);
		Rect spreadFrame;
		if (getPageCount() == 1) {
			Page page = getFirstPage();
			Issue.Orientation pageOrientation = orientation;
			if (hasForcedPageOrientation()) {
				pageOrientation = getForcedPageOrientation();
			}
			boolean canUpscale = true;
			boolean forceOnePageLayout = false;
			boolean canSwitchToAdPageLandscapeThumbnail = true;
			// A lone page with a forced orientation in a spread layout is passed as both the left
			// and the right page, so the frame covers both halves of the bounding box.
			if (hasForcedPageOrientation() && getIssue().usesSpreadLayout()) {
				spreadFrame = combinedFrameOfPages(boundingSize, pageOrientation, canUpscale,
						page, page, null, null);
			} else {
				// Both layout flags are false here, so the page is fitted into the full bounding
				// width without halving.
				spreadFrame = frameForPage(page, boundingSize, pageOrientation,
						forceOnePageLayout, forceOnePageLayout, canUpscale,
						canSwitchToAdPageLandscapeThumbnail);
			}
		} else {
			Assertions.assertTrue(getIssue().usesSpreadLayout());
			Assertions.assertTrue(getLeftPage() != null);
			Assertions.assertTrue(getRightPage() != null);
			Issue.Orientation pageOrientation = orientation;
			if (hasForcedPageOrientation()) {
				pageOrientation = getForcedPageOrientation();
			}
			spreadFrame = combinedFrameOfPages(boundingSize, pageOrientation, true, getLeftPage(),
					getRightPage(), null, null);
		}

		Assertions.assertTrue(spreadFrame.width() > 0 && spreadFrame.width() <= boundingSize.width);
		Assertions.assertTrue(spreadFrame.height() > 0 && spreadFrame.height() <= boundingSize.height);

		// Two-page widths are made even. A width of 801 becomes 802, keeping left, when the
		// bounding width allows it; otherwise right is set to 800.
		if (getPageCount() == 2) {
			double roundedUpWidth = 2.0*(Math.ceil(spreadFrame.width() / 2.0));
			if (boundingSize.width >= roundedUpWidth) {
				spreadFrame.right = (int) (spreadFrame.left + roundedUpWidth);
			} else {
				spreadFrame.right = (int) (2.0*(Math.floor(spreadFrame.width() / 2.0)));
			}
		}

		return spreadFrame;
	}

	/**
	 * Works in two passes: first the whole spread is fitted into the issue's grid thumbnail box,
	 * then the page is placed in a box of the full grid width and that spread's height.
	 */
	public Size gridThumbnailSizeForPage(Page page, Issue.Orientation orientation) {
		Assertions.assertTrue(getIssue() != null);
		Assertions.assertTrue(getIssue().supportsPortrait() || getIssue().supportsLandscape());

		Size gridThumbnailBoundingSize =
				getIssue().boundingSizeForSpreadGridThumbnailsInOrientation(orientation);
		Size gridThumbnailSpreadSize =
				Size.sizeFromRect(frameForBoundingSize(gridThumbnailBoundingSize, orientation));
		Assertions.assertTrue(gridThumbnailSpreadSize.width <= gridThumbnailBoundingSize.width);
		Assertions.assertTrue(gridThumbnailSpreadSize.height <= gridThumbnailBoundingSize.height);
		Size boundingSize = new Size(gridThumbnailBoundingSize.width, gridThumbnailSpreadSize.height);

		boolean centerSpreadMidPoint = true;
		boolean forceOnePageLayout = false;
		boolean canUpscale = true;
		// With landscape-ad switching off, the page is not switched to the landscape ad layout in
		// the grid.
		boolean canSwitchToAdPageLandscapeThumbnail = false;
		Rect pageFrame = frameForPage(
				page, boundingSize, orientation, centerSpreadMidPoint, forceOnePageLayout,
				canUpscale, canSwitchToAdPageLandscapeThumbnail);
		return Size.sizeFromRect(pageFrame);
	}

	/**
	 * Lists the image sizes the page needs for this orientation: the fullscreen size first, then
	 * the grid thumbnails, plus one extra entry in some spread-layout cases. It asserts that the
	 * page belongs to this spread.
	 */
	public ArrayList<Size> allImageSizes(Page page, Issue.Orientation orientation) {
		Issue issue = getIssue();
		Assertions.assertTrue(orientation.isValid());
		Assertions.assertTrue(getPages().contains(page));
		Assertions.assertTrue(issue != null);
		Assertions.assertTrue(issue.supportsPortrait() || issue.supportsLandscape());

		// Check largest (fullscreen imageview size) image size.
		Size screenSize = issue.getScreenSizeForOrientation(orientation);
		float screenWidth = screenSize.width;
		// The width is doubled only when the orientation is supported; for example, an 800-wide
		// screen becomes a 1600-wide box.
		if (issue.usesSpreadLayout() && issue.supportsOrientation(orientation)) {
			// We're doing both pages in the same bitmap, so adjust the bounding size accordingly.
			screenWidth = screenWidth * 2.0f;
		}
		Rect fullscreenSpreadFrame =
				frameForBoundingSize(new Size(screenWidth, screenSize.height), orientation);
		// The height comes from the fitted spread while the width stays at the screen width,
		// doubled where the condition above holds.
		Size fullscreenSizeBoundingSize = new Size(screenWidth, fullscreenSpreadFrame.height());
		boolean centerSpreadMidPoint = true;
		boolean forceOnePageLayout = false;
		boolean canUpscale = true;
		boolean canSwitchToAdPageLandscapeThumbnail = false;
		Rect fullscreenPageFrame =
				frameForPage(page, fullscreenSizeBoundingSize, orientation, centerSpreadMidPoint,
						forceOnePageLayout, canUpscale, canSwitchToAdPageLandscapeThumbnail);
		Size fullscreenSize = Size.sizeFromRect(fullscreenPageFrame);

		// Check grid thumbnail size.
		Size gridThumbnailSize = gridThumbnailSizeForPage(page, orientation);

		// Expected image sizes: fullscreen and grid thumbnail, plus an extra grid thumbnail
		// size for the other orientation or the landscape thumbnail layout where needed.
		// TODO: This is getting pretty messy.
		ArrayList<Size> sizes = new ArrayList<>();
		sizes.add(fullscreenSize);
		sizes.add(gridThumbnailSize);
		if (issue.usesSpreadLayout()) {
			if (issue.supportsOrientation(orientation)) {
				// Without an own page orientation for the other orientation, the page also
				// needs a grid thumbnail sized for that orientation.
				Issue.Orientation otherOrientation = orientation.getOtherOrientation();
				if (!page.hasPageOrientationForOrientation(otherOrientation)) {
					Size otherOrientationGridThumbnailSize =
							gridThumbnailSizeForPage(page, otherOrientation);
					// Inserted at index 1, which gives [fullscreen, other-orientation grid, grid].
					sizes.add(1, otherOrientationGridThumbnailSize);
				}
			} else if (getShouldUseLandscapeLayoutForThumbnails()) {
				// Reached for a spread-layout issue that does not support the requested
				// orientation but uses the landscape thumbnail layout; the asserts require that
				// orientation to be landscape.
				Issue.Orientation otherOrientation = orientation.getOtherOrientation();
				Assertions.assertTrue(otherOrientation == Issue.Orientation.PORTRAIT);
				Assertions.assertTrue(orientation == Issue.Orientation.LANDSCAPE);
				// Calculate the landscape thumbnail size within the portrait grid bounds.
				Size gridPortraitThumbnailBoundingSize =
						issue.boundingSizeForSpreadGridThumbnailsInOrientation(otherOrientation);
				Size gridPortraitSpreadSize = Size.sizeFromRect(frameForBoundingSize(
						gridPortraitThumbnailBoundingSize, orientation));
				// Upscaling and ad switching are both off here. The result is appended last, which
				// gives [fullscreen, grid, landscape grid].
				Size gridLandscapeThumbnailSize = Size.sizeFromRect(frameForPage(page,
						new Size(gridPortraitThumbnailBoundingSize.width, gridPortraitSpreadSize.height),
						orientation, centerSpreadMidPoint, forceOnePageLayout, false, false));
				sizes.add(gridLandscapeThumbnailSize);
			}
		}

		return sizes;
	}

	/**
	 * Scales each page into half the width and sets the left page so its right edge lands on the
	 * midpoint, where the right page starts; both are centred vertically, and the union is
	 * returned. For example, a 1000x700 box with a 400x600 left page and a 450x650 right page
	 * gives left (100,50)-(500,650), right (500,25)-(950,675) and union (100,25)-(950,675).
	 */
	private Rect combinedFrameOfPages(Size boundingSize, Issue.Orientation pageOrientation,
			boolean canUpscale, Page leftPage, Page rightPage, Rect outLeftPageFrame, Rect outRightPageFrame) {
		Size halfPageSize = boundingSize.copy();
		// The half width is truncated to an integer, so 1001 gives 500.
		halfPageSize.width = (int) (halfPageSize.width / 2.0);
		Rect leftPageFrame = new Rect();
		Rect rightPageFrame = new Rect();

		// Calculate scaled image size
		Size leftPageSize = leftPage.scaledImageSize(halfPageSize, pageOrientation, canUpscale);
		// Size the frame to the scaled image
		leftPageFrame.right = (int) leftPageSize.width;
		leftPageFrame.bottom = (int) leftPageSize.height;
		// Move the right edge to the center and center vertically
		leftPageFrame.offsetTo((int)(halfPageSize.width-leftPageFrame.width()),
		                       (int)((boundingSize.height-leftPageFrame.height())/2.0));

		// Calculate scaled image size
		Size rightPageSize = rightPage.scaledImageSize(halfPageSize, pageOrientation, canUpscale);
		// Size the frame to the scaled image
		rightPageFrame.right = (int) rightPageSize.width;
		rightPageFrame.bottom = (int) rightPageSize.height;
		// Place right after the left page and center vertically
		rightPageFrame.offsetTo(leftPageFrame.right,
		                        (int)((boundingSize.height-rightPageFrame.height())/2.0));

		Rect combinedFrame = new Rect(leftPageFrame);
		combinedFrame.union(rightPageFrame);

		// Null out-rects are skipped; frameForBoundingSize passes null when it needs only the
		// union.
		if (outLeftPageFrame != null) {
			outLeftPageFrame.set(leftPageFrame);
		}
		if (outRightPageFrame != null) {
			outRightPageFrame.set(rightPageFrame);
		}
		return combinedFrame;
	}
}
