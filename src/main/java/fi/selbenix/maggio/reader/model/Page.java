/*
 * Models one page of an issue, either filled from a JSON dictionary or built empty and filled
 * through setters, and written back out by jsonRepresentationInternal. It holds up to two
 * PageOrientation objects, one for portrait and one for landscape, each linked back to this page
 * with setPage. mPageOrientations mirrors them and is rebuilt by updatePageOrientations after the
 * constructor and after each orientation setter. The sizing methods pick an orientation, read its
 * page size and combine it with issue-wide values such as screen size, zoom factors and spread
 * layout, so setIssue (and setSpread for thumbnails) must be called before them. A page with an ad
 * ID or the slot-ad flag asks for fullscreen layout and gets no zoom scaling.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.maggio.reader.rendering.IntSize;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Page extends BaseModel {
    private String mGuid;
    private String mAnalyticsID;
    private int mIndexInIssue;
    private String mAdID;          // Non-null if this page is an advertisement
    private boolean mIsSlotAdPage; // True if this page is a slot advertisement
    private PageOrientation mPortraitPageOrientation;
    private PageOrientation mLandscapePageOrientation;
    private ArrayList<PageOrientation> mPageOrientations; // Updated by updatePageOrientations()
    /**
     * The Article, Issue and Spread links are neither read from nor written to JSON; only their
     * setters fill them.
     */
    private Article mArticle;
    private Issue mIssue;
    private Spread mSpread;
    /**
     * Defaults to false when the JSON has no noAdsAfter key.
     */
    private boolean mNoAdsAfter;

    /**
     * Not part of the JSON form; only setAdLoaded changes it.
     */
    private boolean mAdLoaded;

    //** Creating Pages **

    public Page() {
        super();
    }

    //** Encoding Pages **

    /**
     * JSON deserializer
     *
     * @param dictionary A dictionary to initialize the model object from. Keys correspond directly
     *                   to class property names.
     * @throws JSONParsingException Thrown when JSON is missing required keys or some values are of
     *                              incorrect types.
     * @throws JSONException        Thrown in case the JSONObject cannot be deserialized.
     */
    public Page(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        // getInt and getString throw JSONException when the key is absent, so indexInIssue and
        // guid are mandatory here, matching requiredJSONKeys.
        mIndexInIssue = dictionary.getInt("indexInIssue");
        mGuid = dictionary.getString("guid");
        if (dictionary.has("analyticsID")) {
            mAnalyticsID = dictionary.getString("analyticsID");
        }
        if (dictionary.has("adID")) {
            mAdID = dictionary.getString("adID");
        }

        // Each orientation that is present is linked back to this page. A dictionary with neither
        // key leaves both null, the case isValidJSON rejects.
        if (dictionary.has("portraitPageOrientation")) {
            mPortraitPageOrientation = new PageOrientation(dictionary.getJSONObject(
                    "portraitPageOrientation"));
            mPortraitPageOrientation.setPage(this);
        }

        if (dictionary.has("landscapePageOrientation")) {
            mLandscapePageOrientation = new PageOrientation(dictionary.getJSONObject(
                    "landscapePageOrientation"));
            mLandscapePageOrientation.setPage(this);
        }

        if (dictionary.has("noAdsAfter")) {
            mNoAdsAfter = dictionary.getBoolean("noAdsAfter");
        }

        // Update mPageOrientations
        updatePageOrientations();
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        dictionary.put("indexInIssue", mIndexInIssue);
        // guid is written only when set, so a Page built with the no-arg constructor and never
        // given a guid serializes without that required key.
        if (mGuid != null) {
            dictionary.put("guid", mGuid);
        }
        if (mAnalyticsID != null) {
            dictionary.put("analyticsID", mAnalyticsID);
        }
        if (mAdID != null) {
            dictionary.put("adID", mAdID);
        }

        if (mPortraitPageOrientation != null) {
            dictionary.put("portraitPageOrientation", mPortraitPageOrientation.jsonRepresentation());
        }
        if (mLandscapePageOrientation != null) {
            dictionary.put("landscapePageOrientation", mLandscapePageOrientation.jsonRepresentation());
        }

        // noAdsAfter is always written, even when false, while the slot-ad flag and mAdLoaded are
        // never written.
        dictionary.put("noAdsAfter", mNoAdsAfter);

        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("indexInIssue");
        requiredKeys.add("guid");
        return requiredKeys;
    }

    @Override
    protected boolean isValidJSON(JSONObject dictionary) throws JSONParsingException {
        boolean superIsValid = super.isValidJSON(dictionary);
        if (superIsValid) {
            // isNull is true both for a missing key and for an explicit JSON null, so validity
            // needs at least one non-null orientation object.
            if (dictionary.isNull("portraitPageOrientation") && dictionary.isNull("landscapePageOrientation")) {
                Log.error("Dictionary is missing keys 'portraitPageOrientation' and/or " +
                        "'landscapePageOrientation', json: '" + dictionary + "'.");
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void awakeFromJSONRepresentation(JSONObject dictionary) {
        super.awakeFromJSONRepresentation(dictionary);

        // Delegate
        if (mPortraitPageOrientation != null) {
            // Passes the awake step on to each orientation that exists, after the base class has
            // run its own.
            mPortraitPageOrientation.awakeFromJSONRepresentation();
        }
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.awakeFromJSONRepresentation();
        }
    }

    //** Implementation **

    @Override
    public String toString() {
        // Uses the base hashCode in hex so two pages with equal fields can still be told apart in
        // logs.
        return "Page@" + Integer.toHexString(super.hashCode()) + "{ indexInIssue=" +
                mIndexInIssue + (mAdID != null ? ", adID=" + mAdID : "") + ", noAdsAfter=" +
                mNoAdsAfter + " }";
    }

// ---- Public API ----

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public void setAnalyticsID(String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public String getAdID() {
        return mAdID;
    }

    public void setAdID(String adID) {
        mAdID = adID;
    }

    public boolean isAdLoaded() {
        return mAdLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        mAdLoaded = adLoaded;
    }

    public boolean isAdPage() {
        // A page counts as an ad if it carries an ad ID or is flagged as a slot ad; either one is
        // enough.
        return mAdID != null || isSlotAdPage();
    }

    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    public void setPortraitPageOrientation(PageOrientation portraitPageOrientation) {
        // The old orientation is unlinked before the swap. The argument must be non-null, since
        // setPage is called on it next.
        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.setPage(null);
        }
        mPortraitPageOrientation = portraitPageOrientation;
        mPortraitPageOrientation.setPage(this);

        updatePageOrientations();
    }

    public PageOrientation getLandscapePageOrientation() {
        return mLandscapePageOrientation;
    }

    public void setLandscapePageOrientation(PageOrientation landscapePageOrientation) {
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.setPage(null);
        }
        mLandscapePageOrientation = landscapePageOrientation;
        mLandscapePageOrientation.setPage(this);

        updatePageOrientations();
    }

    public ArrayList<PageOrientation> getPageOrientations() {
        // Returns the list itself, portrait first. updatePageOrientations replaces it with a new
        // list rather than changing it, so a reference kept by a caller does not see later setter
        // changes.
        return mPageOrientations;
    }

    public Article getArticle() {
        return mArticle;
    }

    public void setArticle(Article article) {
        mArticle = article;
    }

    public Spread getSpread() {
        return mSpread;
    }

    public void setSpread(Spread spread) {
        mSpread = spread;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    public boolean isSlotAdPage() {
        return mIsSlotAdPage;
    }

    public void setSlotAdPage(boolean slotAdPage) {
        mIsSlotAdPage = slotAdPage;
    }

    /** Returns whether the page wants a fullscreen layout (true for ad pages) */
    public boolean wantsFullscreenLayout() {
        return isAdPage();
    }

    /** Returns whether a pageOrientation for a device orientation exists */
    public boolean hasPageOrientationForOrientation(Issue.Orientation orientation) {
        // Any orientation other than PORTRAIT or LANDSCAPE reports false.
        if (orientation == Issue.Orientation.PORTRAIT) {
            return mPortraitPageOrientation != null;
        } else if (orientation == Issue.Orientation.LANDSCAPE) {
            return mLandscapePageOrientation != null;
        } else {
            return false;
        }
    }

    public PageOrientation getPageOrientation(Issue.Orientation orientation) {
        // After the assertion, any orientation other than PORTRAIT is served the landscape object.
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));
        return orientation == Issue.Orientation.PORTRAIT
                ? mPortraitPageOrientation : mLandscapePageOrientation;
    }

    //** Visibility **

    /**
     * Returns size for a scaled image for a given orientation. Upscaling depends on canUpscale.
     * The scaled image is asserted to have integer width and height.
     *
     * @param boundingSize The maximum size to fit the image in
     * @param orientation  Orientation to return the scaled size for
     * @param canUpscale   If true, upscaling is allowed to fit the image in boundingSize.
     *                     If false and the image can fit in boundingSize as-is, the original size is
     *                     returned.
     * @return scaled size for the image
     */
    public Size scaledImageSize(Size boundingSize, Issue.Orientation orientation, boolean canUpscale) {
        // The casts truncate the float bounds, e.g. a width of 767.9 becomes 767.
        return scaledImageSize((int) boundingSize.width, (int) boundingSize.height, orientation, canUpscale);
    }

    public Size scaledImageSize(int boundingWidth, int boundingHeight,
                                Issue.Orientation orientation, boolean canUpscale) {
        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size pageSize = pageOrientation.getPageSize();

        Assertions.assertTrue(pageSize.width > 0 && pageSize.height > 0);

        // Returns the page size object unchanged when upscaling is off and it already fits. When
        // upscaling is off but the page is too large, the else branch still scales it down.
        if (!canUpscale && pageSize.width <= boundingWidth && pageSize.height <= boundingHeight) {
            return pageSize;
        } else {
            // Scale to fit into the bounding size
            Size firstScaledSize = pageSize.scaleToFitInSize(boundingWidth, boundingHeight);

            // When bounded to less than half the screen width, fit the page size into the first scaled size
            float screenWidth = getIssue().getScreenSizeForOrientation(orientation).width;
            // For a screen 1536 wide in this orientation, any bounding width below 768 takes the
            // second fit.
            if (boundingWidth < (screenWidth / 2.0f)) {
                pageSize = pageSize.scaleToFitInSize(firstScaledSize);
            } else {
                pageSize = firstScaledSize;
            }

            // Whatever path was taken, the result must have whole-number width and height.
            Assertions.assertTrue((int) pageSize.width == pageSize.width && (int) pageSize.height == pageSize.height);
            return pageSize;
        }
    }

    //** Zooming **

    public IntSize maximumZoomedViewSizeForOrientation(Issue.Orientation orientation, float dpi) {
        // Requires a valid orientation, an attached issue and an existing page orientation.
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size pageSize = pageOrientation.getPageSize();
        IntSize viewSize;
        // Ad pages skip every zoom factor and return the plain page size as integers.
        if (!wantsFullscreenLayout()) {
            float magicZoomFactor = getIssue().getCustomMaximumZoomFactor();
            float zoomFactor;

            // With an original size, the zoom is the ratio of the two physical widths. For an
            // original width of 595 (595 / 72 ≈ 8.26 in) and a page width of 1240 at dpi 300 (≈
            // 4.13 in), dpiRatio is 2.0, and a custom factor of 1.5 makes it 3.0.
            if (pageOrientation.getOriginalPageSize() != null) {
                // Original width / 72 and page width / dpi are both widths in inches

                float originalWidthInches = pageOrientation.getOriginalPageSize().width / 72.f;
                float pageWidth = pageSize.width;
                float dpiRatio = originalWidthInches / (pageWidth / dpi);
                if (magicZoomFactor > 0f) {
                    zoomFactor = dpiRatio * magicZoomFactor;
                } else {
                    zoomFactor = dpiRatio;
                }
            } else if (magicZoomFactor > 0f) {
                zoomFactor = magicZoomFactor;
            } else {
                zoomFactor = getIssue().getMaximumZoomFactor();
            }

            viewSize = pageSize.scale(zoomFactor).getIntSize();
        } else {
            /* No zooming on ad pages */
            viewSize = pageSize.getIntSize();
        }
        return viewSize;
    }

    /**
     * Unlike the view size, the render size ignores dpi and the custom factor and uses only the
     * issue's maximum zoom factor.
     */
    public IntSize maximumZoomedRenderSizeForOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size pageSize = pageOrientation.getPageSize();
        IntSize renderSize;
        if (!wantsFullscreenLayout()) {
            float zoomFactor = getIssue().getMaximumZoomFactor();

            renderSize = pageSize.scale(zoomFactor).getIntSize();
        } else {
            /* No zooming on ad pages */
            renderSize = pageSize.getIntSize();
        }
        return renderSize;
    }

    //** Spread Thumbnails **

    /**
     * @param orientation The orientation of the spread
     * @return Thumbnail size for orientation displaying a spread
     */
    public Size thumbnailSizeForSpreadOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(getSpread() != null);

        Issue.Orientation pageOrientationForThumbnails = orientation;

        // A forced orientation on the spread decides which page orientation supplies the
        // thumbnails, while the orientation passed in still decides the index below.
        if (getSpread().hasForcedPageOrientation()) {
            pageOrientationForThumbnails = getSpread().getForcedPageOrientation();
        }

        PageOrientation pageOrientation = getPageOrientation(pageOrientationForThumbnails);
        Assertions.assertTrue(pageOrientation != null);

        ArrayList<Thumbnail> thumbnails = pageOrientation.getThumbnails();

        // The chosen orientation must have at least one thumbnail, since index 0 is read even in
        // the default case.
        Assertions.assertTrue(thumbnails.size() > 0);

        boolean hasPortraitOrientationForPage = hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT);
        boolean hasLandscapeOrientationForPage = hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE);

        int index = 0; // First thumbnail for page by default

        /* Portrait-only pages in issues using spread layout */
        if (hasPortraitOrientationForPage && !hasLandscapeOrientationForPage
                && getIssue().usesSpreadLayout()) {
            // Example: with three thumbnails, a portrait spread uses index 2 and a landscape
            // spread uses index 0.
            if (orientation == Issue.Orientation.PORTRAIT) {
                index = thumbnails.size() - 1; // Last thumbnail for page
            } else {
                index = 0; // First thumbnail for page
            }
        }

        Thumbnail spreadThumb = thumbnails.get(index);

        return spreadThumb.getSize();
    }

    //** Private **

    private void updatePageOrientations() {
        // A fresh list is built on each call, with portrait before landscape and absent
        // orientations left out, so it holds zero to two entries.
        mPageOrientations = new ArrayList<>();
        if (mPortraitPageOrientation != null) {
            mPageOrientations.add(mPortraitPageOrientation);
        }
        if (mLandscapePageOrientation != null) {
            mPageOrientations.add(mLandscapePageOrientation);
        }
    }
}
