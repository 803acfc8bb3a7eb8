/*
 * Holds one issue's metadata along with its spreads, pages, articles and ad infos. It is built
 * from a JSON dictionary and written back by jsonRepresentationInternal using the same keys. The
 * JSON constructor parses the fields, creates the spreads, collects pages from each spread's left
 * then right page, and creates the articles, giving each child a back-reference to this issue;
 * loadIssue adds reading the file and the awake pass. setArticles instead rebuilds pages, the TOC
 * list and, for issues made with the no-argument constructor, the spreads from the articles. Grid
 * thumbnail sizing depends on the static screen sizes, so configure must run before those methods.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue extends BaseModel {

    /**
     * Screen sizes shared by every Issue. They are null until configure is called, so the screen
     * size getters and the grid sizing methods depend on that call.
     */
    private static Size SCREEN_PORTRAIT_SIZE;
    private static Size SCREEN_LANDSCAPE_SIZE;

    public static int METADATA_VERSION_MINIMUM = 1;
    public static int ARCHIVE_VERSION_MINIMUM = 1;

    public static int CURRENT_FILE_FORMAT_VERSION = 20;

    private int mFileFormatVersionNumber;
    private String mID;
    private String mGUID;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mTitle;
    private String mLongDescription;
    private String mVariantName;
    private String mProductName;
    private Date mPublishDate;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    private boolean mSupportsZooming;
    private float mMaximumZoomFactor;
    /**
     * Stays -1 until setCustomMaximumZoomFactor is called. The JSON constructor resets it to -1,
     * and jsonRepresentationInternal does not write it.
     */
    private float mCustomMaximumZoomFactor = -1;
    private boolean mUsesSpreadLayout;
    /**
     * True for issues parsed from JSON, so setArticles keeps their parsed spreads. False after the
     * no-argument constructor, so setArticles builds spreads from the articles' pages.
     */
    private boolean mNoSpreadsFromArticles;
    private boolean mMandatoryPagesProcessed;
    private int mGridPortraitColumns;
    private int mGridCellSpacing;
    private String mPortraitThumbnailPath;
    private String mLandscapeThumbnailPath;
    private File mAdsContainerPath;
    private File mIssueBasePath;
    private ArrayList<Spread> mSpreads;
    private ArrayList<Page> mAllPages;
    private ArrayList<Article> mArticles;
    /**
     * Subset of mArticles whose isShownInTOC is true, in article order. The JSON constructor
     * leaves an empty list when none qualify, while setArticles leaves null.
     */
    private ArrayList<Article> mArticlesForTOC;
    private HashMap<String, AdInfo> mAdInfos; // (identifier -> AdInfo)
    private String mAdSlotName;
    
    /**
     * Orientations as stored integers: 1 is PORTRAIT, 2 is LANDSCAPE, and any other value maps to
     * INVALID, which toInt writes back as 0.
     */
    public enum Orientation {
        INVALID,
        PORTRAIT,
        LANDSCAPE;

        public static Orientation fromInt(int i) {
            return i == 1 ? PORTRAIT : (i == 2 ? LANDSCAPE : INVALID);
        }

        public final boolean isValid() {
            return this == PORTRAIT || this == LANDSCAPE;
        }

        /**
         * Swaps PORTRAIT and LANDSCAPE. INVALID has no counterpart, so it throws instead.
         */
        public final Orientation getOtherOrientation() {
            if (!isValid()) {
                throw new IllegalStateException("INVALID orientation doesn't have other orientation");
            }
            return this == PORTRAIT ? LANDSCAPE : PORTRAIT;
        }

        public final int toInt() {
            return this == PORTRAIT ? 1 : (this == LANDSCAPE ? 2 : 0);
        }
    }

    public Issue() {
        mNoSpreadsFromArticles = false;
    }

    /**
     * Required keys are read with get calls that throw JSONException when the key is missing.
     * Optional keys (longDescription, publishDate, the thumbnail paths, adInfos and adSlotName)
     * are read only when has reports them.
     */
    public Issue(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        mNoSpreadsFromArticles = true;

        mFileFormatVersionNumber = dictionary.getInt("fileFormatVersionNumber");
        mID = dictionary.getString("ID");
        mGUID = dictionary.getString("guid");
        mMetadataVersion = dictionary.getInt("metadataVersion");
        mPackageVersion = dictionary.getInt("packageVersion");
        mTitle = dictionary.getString("title");
        if (dictionary.has("longDescription")) {
            mLongDescription = dictionary.getString("longDescription");
        }
        mVariantName = dictionary.getString("variantName");
        mProductName = dictionary.getString("productName");
        if (dictionary.has("publishDate")) {
            String publishDateString = dictionary.getString("publishDate");
            // publishDate is a decimal string of milliseconds since the epoch, the same form
            // jsonRepresentationInternal writes; for example "1000" becomes a Date one second
            // after the epoch. A non-numeric string throws NumberFormatException.
            if (publishDateString != null) {
                mPublishDate = new Date(Long.parseLong(publishDateString));
            }
        }
        mSupportsPortrait = dictionary.getBoolean("supportsPortrait");
        mSupportsLandscape = dictionary.getBoolean("supportsLandscape");
        mSupportsZooming = dictionary.getBoolean("supportsZooming");
        // The JSON number is read as a double and narrowed to float.
        mMaximumZoomFactor = (float) dictionary.getDouble("maximumZoomFactor");
        mCustomMaximumZoomFactor = -1; //This is default value
        mUsesSpreadLayout = dictionary.getBoolean("usesSpreadLayout");
        mMandatoryPagesProcessed = dictionary.getBoolean("mandatoryPagesProcessed");
        mGridPortraitColumns = dictionary.getInt("gridPortraitColumns");
        mGridCellSpacing = dictionary.getInt("gridCellSpacing");

        if (dictionary.has("portraitThumbnailPath")) {
            mPortraitThumbnailPath = dictionary.getString("portraitThumbnailPath");
        }
        if (dictionary.has("landscapeThumbnailPath")) {
            mLandscapeThumbnailPath = dictionary.getString("landscapeThumbnailPath");
        }

        // Each spread gets its back-reference before the page pass below, which walks these same
        // spreads.
        ArrayList<Spread> spreads = new ArrayList<Spread>();
        for (JSONObject spreadDict : BaseModel.jsonObjectArray(dictionary.getJSONArray("spreads"))) {
            Spread spread = new Spread(spreadDict);
            spread.setIssue(this);
            spreads.add(spread);
        }
        mSpreads = spreads;

        // Pages come from the spreads, not the articles: the left page then the right page of each
        // spread, skipping absent sides. A spread list (a,b), (null,c) therefore yields pages a,
        // b, c, each linked to its spread and to this issue.
        ArrayList<Page> pages = new ArrayList<Page>();
        for (Spread spread : mSpreads) {
            if (spread.getLeftPage() != null) {
                spread.getLeftPage().setSpread(spread);
                spread.getLeftPage().setIssue(this);
                pages.add(spread.getLeftPage());
            }
            if (spread.getRightPage() != null) {
                spread.getRightPage().setSpread(spread);
                spread.getRightPage().setIssue(this);
                pages.add(spread.getRightPage());
            }
        }
        mAllPages = pages;

        ArrayList<Article> articles = new ArrayList<Article>();
        ArrayList<Article> articlesForTOC = new ArrayList<Article>();
        // Articles keep their JSON order, and those shown in the TOC are also added to
        // articlesForTOC.
        for (JSONObject articleDict : BaseModel.jsonObjectArray(dictionary.getJSONArray("articles"))) {
            Article article = new Article(articleDict);
            article.setIssue(this);
            articles.add(article);
            if (article.isShownInTOC()) {
                articlesForTOC.add(article);
            }
        }
        mArticles = articles;
        mArticlesForTOC = articlesForTOC;

        if (dictionary.has("adInfos")) {
            // Keyed by identifier, so when two ad infos share an identifier only the later one is
            // kept.
            HashMap<String, AdInfo> adInfos = new HashMap<String, AdInfo>();
            for (JSONObject adInfoDict : BaseModel.jsonObjectArray(dictionary.getJSONArray("adInfos"))) {
                AdInfo adInfo = new AdInfo(adInfoDict);
                adInfos.put(adInfo.getIdentifier(), adInfo);
            }
            mAdInfos = adInfos;
        }

        if (dictionary.has("adSlotName")) {
            mAdSlotName = dictionary.getString("adSlotName");
        }
    }

    /* static */

    public static void configure(int screenPortraitWidth, int screenPortraitHeight, int screenLandscapeWidth, int screenLandscapeHeight) {
        Log.info("Issue configure: Screen portrait size  " + screenPortraitWidth + ", " + screenPortraitHeight);
        Log.info("Issue configure: Screen landscape size " + screenLandscapeWidth + ", " + screenLandscapeHeight);

        SCREEN_PORTRAIT_SIZE = new Size(screenPortraitWidth, screenPortraitHeight);
        SCREEN_LANDSCAPE_SIZE = new Size(screenLandscapeWidth, screenLandscapeHeight);
    }

    /**
     * Reads the whole file into a buffer sized by available(), decodes it with the platform
     * default charset, and parses it into an Issue. awakeFromJSONRepresentation runs only after
     * the constructor has built the spreads and articles and linked them to this issue.
     */
    public static Issue loadIssue(File issueFile) throws IOException, JSONException, JSONParsingException {
        InputStream is = new FileInputStream(issueFile);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        String jsonString = new String(buffer);

        JSONObject json = new JSONObject(jsonString);
        Issue issue = new Issue(json);
        issue.awakeFromJSONRepresentation();
        return issue;
    }

    /* public methods */

    public Size getScreenSizeForOrientation(Orientation orientation) {
        if (!orientation.isValid()) {
            throw new IllegalArgumentException("Invalid orientation");
        }

        return orientation == Orientation.PORTRAIT ? SCREEN_PORTRAIT_SIZE : SCREEN_LANDSCAPE_SIZE;
    }

    public Size getScreenPortraitSize() {
        return SCREEN_PORTRAIT_SIZE;
    }

    public Size getScreenLandscapeSize() {
        return SCREEN_LANDSCAPE_SIZE;
    }

    // begin property accessors

    public ArrayList<Spread> getSpreads() {
        return mSpreads;
    }

    public void setSpreads(ArrayList<Spread> spreads) {
        mSpreads = spreads;
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        mID = ID;
    }

    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String GUID) {
        mGUID = GUID;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public int getPackageVersion() {
        return mPackageVersion;
    }

    public void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public void setLongDescription(String longDescription) {
        mLongDescription = longDescription;
    }

    public String getVariantName() {
        return mVariantName;
    }

    public void setVariantName(String variantName) {
        mVariantName = variantName;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public void setSupportsPortrait(boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public void setSupportsLandscape(boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    /**
     * INVALID is rejected by the assertion; if execution gets past it, the else branch logs an
     * error and returns false.
     */
    public boolean supportsOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());

        final boolean result;

        if (orientation == Orientation.PORTRAIT) {
            result = supportsPortrait();
        } else if (orientation == Orientation.LANDSCAPE) {
            result = supportsLandscape();
        } else {
            Log.error("Invalid orientation");
            result = false;
        }

        return result;
    }

    public boolean isSupportsZooming() {
        return mSupportsZooming;
    }

    public void setSupportsZooming(boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    public void setMaximumZoomFactor(float maximumZoomFactor) { mMaximumZoomFactor = maximumZoomFactor; }

    public float getCustomMaximumZoomFactor() { return mCustomMaximumZoomFactor; }

    public void setCustomMaximumZoomFactor(float maximumZoomFactor) { mCustomMaximumZoomFactor = maximumZoomFactor; }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
    }

    public boolean areMandatoryPagesProcessed() {
        return mMandatoryPagesProcessed;
    }

    public void setMandatoryPagesProcessed(boolean mandatoryPagesProcessed) {
        mMandatoryPagesProcessed = mandatoryPagesProcessed;
    }

    public int getFileFormatVersionNumber() {
        return mFileFormatVersionNumber;
    }

    public void setFileFormatVersionNumber(int fileFormatVersionNumber) {
        mFileFormatVersionNumber = fileFormatVersionNumber;
    }

    public int getGridPortraitColumns() {
        return mGridPortraitColumns;
    }

    public void setGridPortraitColumns(int gridPortraitColumns) {
        mGridPortraitColumns = gridPortraitColumns;
    }

    public int getGridCellSpacing() {
        return mGridCellSpacing;
    }

    public void setGridCellSpacing(int gridCellSpacing) {
        mGridCellSpacing = gridCellSpacing;
    }

    public String getPortraitThumbnailPath() {
        return mPortraitThumbnailPath;
    }

    public void setPortraitThumbnailPath(String portraitThumbnailPath) {
        mPortraitThumbnailPath = portraitThumbnailPath;
    }

    public String getLandscapeThumbnailPath() {
        return mLandscapeThumbnailPath;
    }

    public void setLandscapeThumbnailPath(String landscapeThumbnailPath) {
        mLandscapeThumbnailPath = landscapeThumbnailPath;
    }

    /**
     * The base path of the issue's package or archive.
     * @return Issue base path.
     */
    public File getIssueBasePath() {
        return mIssueBasePath;
    }

    public void setIssueBasePath(File issueBasePath) {
        mIssueBasePath = issueBasePath;
    }

    /**
     * The path of the directory containing ad definitions.
     * @return Ads container path.
     */
    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    public ArrayList<Article> getArticles() {
        return mArticles;
    }

    /**
     * Replaces the articles and derives everything else from them. It numbers each article from 0,
     * rebuilds the page list by concatenating every article's pages and numbering them from 0, and
     * recomputes the TOC list. Spreads are rebuilt only while mNoSpreadsFromArticles is false,
     * which holds after the no-argument constructor.
     */
    public void setArticles(ArrayList<Article> articles) {
        mArticles = articles;

        int articleIndex = 0;

        for (Article article : getArticles()) {
            article.setIssue(this);
            article.setIndexInIssue(articleIndex++);
        }

        // Update pages.
        ArrayList<Page> pages = new ArrayList<Page>();
        for (Article article : getArticles()) {
            pages.addAll(article.getPages());
        }

        for (int i = 0; i < pages.size(); ++i) {
            Page page = pages.get(i);
            page.setIndexInIssue(i);
            page.setIssue(this);
        }
        mAllPages = pages;

        // Update articles for TOC.
        mArticlesForTOC = null;
        ArrayList<Article> articlesForTOC = new ArrayList<Article>();
        for (Article article : getArticles()) {
            if (article.isShownInTOC()) {
                articlesForTOC.add(article);
            }
        }
        if (articlesForTOC.size() > 0) {
            mArticlesForTOC = articlesForTOC;
        }

        if (!mNoSpreadsFromArticles) {
            mNoSpreadsFromArticles = false;
            // Pairing rules for each page. An ad page gets its own spread on the left, and the
            // first page sits alone on the right. An article's first page with FIRST_PAGE_ON_RIGHT
            // also sits alone on the right. Any other page goes left and takes the next page as
            // its right partner unless that page is an ad, and a last unpaired page sits alone on
            // the left. Example with pages p0, p1, p2, ad3, p4: (-,p0), (p1,p2), (ad3,-), (p4,-).
            if (usesSpreadLayout()) {
                // Create spreads from articles and pages.
                ArrayList<Spread> spreads = new ArrayList<Spread>();

                for (int i = 0; i < getPages().size(); i++) {
                    Page page = getPages().get(i);

                    Spread spread = new Spread();

                    if (page.getAdID() == null) {
                        if (i == 0) {
                            spread.setRightPage(page);
                        } else {
                            if (page.getArticle().getPages().get(0) == page && page.getArticle().getSpreadLayoutMode() == Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT) {
                                spread.setRightPage(page);
                            } else if (i + 1 < getPages().size()) {
                                spread.setLeftPage(page);

                                Page nextPage = getPages().get(i + 1);
                                if (nextPage.getAdID() == null) {
                                    spread.setRightPage(nextPage);
                                    // Skips the partner so it is not placed twice; together with
                                    // the loop's own i++, the walk resumes after the pair.
                                    i++;
                                }
                            } else {
                                spread.setLeftPage(page);
                            }
                        }
                    } else {
                        spread.setLeftPage(page);
                    }

                    // Update page spread.
                    for (Page spreadPage : spread.getPages()) {
                        spreadPage.setSpread(spread);
                    }

                    spread.setIssue(this);
                    spread.setIndexInIssue(spreads.size());
                    spreads.add(spread);
                }

                mSpreads = spreads;
            } else {
                // Create single page spreads.
                ArrayList<Spread> spreads = new ArrayList<Spread>();

                for (Page page : getPages()) {
                    Spread spread = new Spread();
                    spread.setLeftPage(page);
                    spread.setIssue(this);
                    spread.setIndexInIssue(spreads.size());
                    page.setSpread(spread);
                    spreads.add(spread);
                }

                mSpreads = spreads;
            }
        }
    }

    public ArrayList<Article> getArticlesForTOC() {
        return mArticlesForTOC;
    }

    public void setArticlesForTOC(ArrayList<Article> articlesForTOC) {
        mArticlesForTOC = articlesForTOC;
    }

    public ArrayList<Page> getPages() {
        return mAllPages;
    }

    public void setPages(ArrayList<Page> allPages) {
        mAllPages = allPages;
    }

    /**
     * Requires mAdInfos to be set, which happens only when the JSON had adInfos or setAdInfos was
     * called. An unknown identifier gives null.
     */
    public AdInfo getAdInfo(String identifier) {
        return mAdInfos.get(identifier);
    }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    /**
     * Collects distinct ad IDs in order of first appearance across the pages; pages without an ad
     * contribute nothing.
     */
    public ArrayList<String> getAdIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<String>();
        for (Page page : getPages()) {
            String adID = page.getAdID();
            if (adID != null && !identifiers.contains(adID)) {
                identifiers.add(adID);
            }
        }
        return identifiers;
    }

    /**
     * Picks a window of consecutive spreads for the TOC grid. Its size is columns times 4 rows
     * with spread layout or 3 rows without, capped at the spread count. The window is centred on
     * the spread holding currentPage and shifted to stay inside the list. Needs at least one page,
     * since currentPage is clamped into the page range.
     */
    public ArrayList<Spread> getVisibleSpreadsForTOCGridWithCurrentPage(int currentPage) {
        int numberOfSpreadsPerRow = getGridPortraitColumns();
        int visibleSpreadsCount = numberOfSpreadsPerRow * (usesSpreadLayout() ? 4 : 3);

        if (visibleSpreadsCount > getSpreads().size()) {
            visibleSpreadsCount = getSpreads().size();
        }

        if (currentPage < 0) {
            // Out-of-range page numbers are clamped: -3 becomes 0, and a value at or past the page
            // count becomes the last page.
            currentPage = 0;
        }
        if (currentPage >= getPages().size()) {
            currentPage = getPages().size() - 1;
        }

        // Maps the clamped page to its spread's index. This needs every page linked to a spread
        // with an index set, as setArticles does.
        Page currentLogicalPage = getPages().get(currentPage);
        int currentSpreadIndex = currentLogicalPage.getSpread().getIndexInIssue();

        // Example with 3 columns and spread layout (12 visible) and 20 spreads. For current spread
        // 2, start is -6 and is raised by 4 to -2, so the window begins at 0 and covers spreads
        // 0-11. For current spread 18, start -6 is lowered by 4 to -10, giving spreads 8-19.
        int startIndex = -(visibleSpreadsCount / 2);

        if (currentSpreadIndex + startIndex < 0) {
            startIndex += -(currentSpreadIndex + startIndex);
        }

        // When the window would end exactly at the list end, the >= test still passes, but the
        // subtraction is 0, so nothing moves.
        if (currentSpreadIndex + startIndex + visibleSpreadsCount >= getSpreads().size()) {
            startIndex -= (currentSpreadIndex + startIndex + visibleSpreadsCount - getSpreads().size());
        }

        startIndex += currentSpreadIndex;
        List<Spread> spreads = getSpreads().subList(startIndex, startIndex + visibleSpreadsCount);

        // Copies the subList view into a separate list, so structural changes to the result do not
        // touch mSpreads.
        return new ArrayList<Spread>(spreads);
    }

    /**
     * Height over width of one grid thumbnail. In portrait with spread layout two pages sit side
     * by side, so the width is doubled: a 1080 by 1920 screen gives 1920 / 2160, about 0.89.
     * Landscape always uses the plain screen ratio.
     */
    public float gridThumbnailAspectRatioForOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getScreenPortraitSize().width > 0 && getScreenPortraitSize().height > 0);
        Assertions.assertTrue(getScreenLandscapeSize().width > 0 && getScreenLandscapeSize().height > 0);

        Size screenSize = getScreenSizeForOrientation(orientation);
        final float aspectRatio;

        if (orientation == Orientation.PORTRAIT) {
            aspectRatio = usesSpreadLayout() ? screenSize.height / (screenSize.width * 2) : screenSize.height / screenSize.width;
        } else {
            aspectRatio = screenSize.height / screenSize.width;
        }

        return aspectRatio;
    }

    public Size boundingSizeForSpreadGridThumbnailsInOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getGridPortraitColumns() > 0);

        Size kScreenSize = getScreenSizeForOrientation(orientation);
        Assertions.assertTrue(kScreenSize.width > 0 && kScreenSize.height > 0);

        // Cell width is the screen width minus the left and right insets and the gaps between
        // columns, split across the columns with integer division. Example: width 1080, spacing 10
        // and 3 columns give (1080 - 20 - 20) / 3 = 346.
        final int kViewScreenWidth = (int) kScreenSize.width;
        final int kGridContentInsetsLeft = mGridCellSpacing;
        final int kGridContentInsetsRight = mGridCellSpacing;

        final int kWidth = ((kViewScreenWidth - kGridContentInsetsLeft - kGridContentInsetsRight) - (mGridCellSpacing * (getGridPortraitColumns() - 1))) / getGridPortraitColumns();

        // With spread layout the width is rounded down to an even number, so it splits into two
        // equal halves; 347 becomes 346.
        final int kBoundedWidth0 = usesSpreadLayout() ? (int) (Math.floor(kWidth / 2.0) * 2.0) : kWidth;
        final float kGridThumbAspectRatio = gridThumbnailAspectRatioForOrientation(orientation);
        Assertions.assertTrue(kGridThumbAspectRatio > 0);
        // Height follows from the aspect ratio and is truncated: 346 at about 0.89 gives 307.
        final int kBoundedHeight0 = (int) (kBoundedWidth0 * kGridThumbAspectRatio);

        return new Size(kBoundedWidth0, kBoundedHeight0);
    }

    /**
     * Keeps the bounding width and replaces the height with the tallest frame any spread reports
     * for that bounding size, giving one height that fits every spread. With no spreads the height
     * stays -1.
     */
    public Size sizeOfSpreadThumbnailInOrientation(Orientation orientation, Size boundingSize) {
        Assertions.assertTrue(orientation.isValid());
        // Requires spread layout, or else that the issue supports the requested orientation.
        Assertions.assertTrue(usesSpreadLayout()
            || (orientation == Orientation.PORTRAIT && supportsPortrait())
            || (orientation == Orientation.LANDSCAPE && supportsLandscape()));

        Size result = new Size(boundingSize);
        float maxHeight = -1;

        for (Spread spread : getSpreads()) {
            Rect frame = spread.frameForBoundingSize(boundingSize, orientation);

            if (frame.height() > maxHeight) {
                maxHeight = frame.height();
            }
        }

        result.height = maxHeight;

        return result;
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        Size boundingSize = boundingSizeForSpreadGridThumbnailsInOrientation(orientation);
        return sizeOfSpreadThumbnailInOrientation(orientation, boundingSize);
    }

    public void setAdSlotName(String adSlotName) {
        mAdSlotName = adSlotName;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    // end property accessors

    @Override
    public String toString() {
        // Lists only counts for the collections, or <null> when a list is unset.
        return super.toString() + "{" +
                " ID='" + mID + '\'' +
                ", GUID='" + mGUID + '\'' +
                ", MetadataVersion=" + mMetadataVersion +
                ", PackageVersion=" + mPackageVersion +
                ", Title='" + mTitle + '\'' +
                ", LongDescription='" + mLongDescription + '\'' +
                ", VariantName='" + mVariantName + '\'' +
                ", ProductName='" + mProductName + '\'' +
                ", PublishDate=" + mPublishDate +
                ", SupportsPortrait=" + mSupportsPortrait +
                ", SupportsLandscape=" + mSupportsLandscape +
                ", SupportsZooming=" + mSupportsZooming +
                ", MaximumZoomFactor=" + mMaximumZoomFactor +
                ", UsesSpreadLayout=" + mUsesSpreadLayout +
                ", FileFormatVersionNumber=" + mFileFormatVersionNumber +
                ", Articles=" + (mArticles != null ? mArticles.size() : "<null>") +
                ", AllPages=" + (mAllPages != null ? mAllPages.size() : "<null>") +
                ", Spreads=" + (mSpreads != null ? mSpreads.size() : "<null>") +
                '}';
    }

    /* Protected Methods */

    @Override
    protected void awakeFromJSONRepresentation(JSONObject dictionary) {
        // Runs the base step first, then the awake step of each spread, then that of each article.
        // mSpreads and mArticles must be non-null here, which the JSON constructor guarantees by
        // reading both arrays.
        super.awakeFromJSONRepresentation(dictionary);

        for (Spread s : mSpreads) {
            s.awakeFromJSONRepresentation();
        }

        for (Article a : mArticles) {
            a.awakeFromJSONRepresentation();
        }
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        // Adds this class's mandatory keys to the base list. The optional keys that the
        // constructor reads behind has checks are left out.
        ArrayList<String> list = super.requiredJSONKeys();

        list.add("fileFormatVersionNumber");
        list.add("ID");
        list.add("guid");
        list.add("metadataVersion");
        list.add("packageVersion");
        list.add("title");
        list.add("supportsPortrait");
        list.add("supportsLandscape");
        list.add("supportsZooming");
        list.add("usesSpreadLayout");
        list.add("maximumZoomFactor");
        list.add("mandatoryPagesProcessed");
        list.add("gridPortraitColumns");
        list.add("gridCellSpacing");
        list.add("spreads");
        list.add("articles");

        return list;
    }

    /**
     * Serializes this issue, including its spreads, articles and ad infos, into a JSON object.
     *
     * @return the JSON representation of this issue
     */
    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        // Create JSON object to store data.
        JSONObject json = super.jsonRepresentationInternal();

        json.put("fileFormatVersionNumber", mFileFormatVersionNumber);
        json.put("ID", mID);
        json.put("guid", mGUID);
        json.put("metadataVersion", mMetadataVersion);
        json.put("packageVersion", mPackageVersion);
        json.put("title", mTitle);
        json.put("longDescription", mLongDescription);
        json.put("variantName", mVariantName);
        json.put("productName", mProductName);
        if (mPublishDate != null) {
            // Written as a string of milliseconds, matching the Long.parseLong read in the
            // constructor.
            json.put("publishDate", ""+mPublishDate.getTime());
        }
        json.put("supportsPortrait", mSupportsPortrait);
        json.put("supportsLandscape", mSupportsLandscape);
        json.put("supportsZooming", mSupportsZooming);
        json.put("usesSpreadLayout", mUsesSpreadLayout);
        json.put("maximumZoomFactor", mMaximumZoomFactor);
        json.put("mandatoryPagesProcessed", mMandatoryPagesProcessed);
        json.put("gridPortraitColumns", mGridPortraitColumns);
        json.put("gridCellSpacing", mGridCellSpacing);
        json.put("portraitThumbnailPath", mPortraitThumbnailPath);
        json.put("landscapeThumbnailPath", mLandscapeThumbnailPath);
        json.put("adSlotName", mAdSlotName);

        // Add spreads.
        if (mSpreads != null && mSpreads.size() > 0) {
            JSONArray spreads = new JSONArray();
            for (Spread spread : mSpreads) {
                JSONObject spreadJSON = spread.jsonRepresentation();
                spreads.put(spreadJSON);
            }
            json.put("spreads", spreads);
        }

        // Add articles.
        if (mArticles != null && mArticles.size() > 0) {
            JSONArray articles = new JSONArray();
            for (Article article : mArticles) {
                JSONObject articleJSON = article.jsonRepresentation();
                articles.put(articleJSON);
            }
            json.put("articles", articles);
        }

        // Add ad infos.
        if (mAdInfos != null && mAdInfos.size() > 0) {
            // Written as an array built from the map's values, whose order HashMap leaves
            // unspecified. The constructor rebuilds the map by identifier, so order does not
            // matter when reading.
            JSONArray adInfos = new JSONArray();
            for (AdInfo adInfo : mAdInfos.values()) {
                JSONObject adInfoJSON = adInfo.jsonRepresentation();
                adInfos.put(adInfoJSON);
            }
            json.put("adInfos", adInfos);
        }

        return json;
    }
}
