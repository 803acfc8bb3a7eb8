/*
 * Wraps one reader page. The page is either a model Page from the issue or, for a slot ad, a new
 * Page marked as a slot ad page and given placeholder orientations. Most getters pass straight
 * through to the Page. The view model also keeps its own index in the issue, which IssueViewModel
 * raises whenever a slot ad spread is inserted ahead of it. It also keeps the slot ad info, which
 * lets isAdPage and getSlotAdFlight answer for slot ads.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.IntSize;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * View model wrapping the model classes.
 * Add methods that proxy the underlying model class to provide access to the data.
 *
 * @see Page
 * @see fi.selbenix.maggio.reader.model.view.SpreadViewModel
 */
public class PageViewModel {
    /**
     * For slot ad pages this is the made-up Page, which is not in the issue's model page list.
     */
    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    // Only ever grows, when slot ad spreads are inserted before this page.
    private int mIndexInIssue;
    /**
     * Null for issue pages. Only the slot ad constructor sets it, and it is what tells the two
     * kinds of page apart.
     */
    private final SlotAdInfo mSlotAdInfo;

    PageViewModel(@Nonnull Page page,
                  @Nonnull SpreadViewModel spreadViewModel,
                  @Nonnull IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        // Starts from the model's index but is tracked separately from then on.
        // incrementIndexInIssue never writes back, so after insertions getPage().getIndexInIssue()
        // is stale and getIndexInIssue() is the value to use.
        mIndexInIssue = page.getIndexInIssue();
        mSlotAdInfo = null;
    }

    PageViewModel(@Nonnull SlotAdInfo slotAdInfo,
                  int indexInIssue,
                  @Nonnull SpreadViewModel spreadViewModel,
                  @Nonnull IssueViewModel issueViewModel) {

        // The page is created, tied to the model issue and marked as a slot ad page before its
        // orientations are built, because each orientation links back to it.
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(indexInIssue);

        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;

        // Gives the page portrait and landscape orientations, so that size and thumbnail lookups
        // delegated to the model Page have data to read.
        createSlotAdPageOrientations(mPage);
        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    /**
     * Create made up portrait and landscape orientations with a square 1x1 size,
     * since slot ad pages have no provided thumbnails.
     */
    private void createSlotAdPageOrientations(@Nonnull Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Issue.Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Issue.Orientation.LANDSCAPE, page));
    }

    @Nonnull
    private PageOrientation createPageOrientation(@Nonnull Issue.Orientation orientation, @Nonnull Page page) {
        // Each call makes new objects: a 1 by 1 page size and a list with exactly one 1 by 1
        // thumbnail. Portrait and landscape therefore share no instances.
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);
        pageOrientation.setPageSize(new Size(1.0F, 1.0F));
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1.0F, 1.0F));
        ArrayList<Thumbnail> thumbnailList = new ArrayList<>();
        thumbnailList.add(thumbnail);
        pageOrientation.setThumbnails(thumbnailList);
        return pageOrientation;
    }

    @Nonnull
    public Page getPage() {
        return mPage;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    @Nonnull
    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    @Nullable
    public PageOrientation getPageOrientation(@Nonnull Issue.Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    public boolean isAdPage() {
        // True both for pages the model marks as ads and for every inserted slot ad page.
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    @Nullable
    public String getAdID() {
        // Read from the model page. This class sets no ad ID on slot ad pages; their ad comes
        // through getSlotAdFlight instead.
        return mPage.getAdID();
    }

    /**
     * @return SlotAdFlight for slot ad pages, otherwise null
     */
    @Nullable
    public SlotAdFlight getSlotAdFlight() {
        // Reads the flight from the slot ad info; issue pages have no info and get null.
        return mSlotAdInfo != null ? mSlotAdInfo.getSlotAdFlight() : null;
    }

    @Nonnull
    public Size thumbnailSizeForSpreadOrientation(@Nonnull Issue.Orientation orientation) {
        return mPage.thumbnailSizeForSpreadOrientation(orientation);
    }

    @Nullable
    public IntSize maximumZoomedRenderSizeForOrientation(@Nonnull Issue.Orientation orientation) {
        return mPage.maximumZoomedRenderSizeForOrientation(orientation);
    }

    @Nullable
    public IntSize maximumZoomedViewSizeForOrientation(@Nonnull Issue.Orientation orientation,
                                                       float deviceDpi) {
        return mPage.maximumZoomedViewSizeForOrientation(orientation, deviceDpi);
    }

    @Nullable
    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    @Nullable
    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }


    @Nonnull
    public String getIndexHtmlPathUrl(@Nonnull HtmlOverlay htmlOverlay) {
        // The overlay builds the URL from the model page, so the view model's adjusted index plays
        // no part.
        return htmlOverlay.getIndexHtmlPathUrl(mPage);
    }

    /**
     * A unique identifier of the page's content.
     */
    @Nullable
    public String getGuid() {
        return mPage.getGuid();
    }

    /**
     * @return Title for the article on this page or null
     */
    @Nullable
    public String getTitle() {
        // Slot ad pages are new Page objects, so the result depends on whatever article that
        // object holds.
        Article article = mPage.getArticle();
        if(article == null) {
            return null;
        } else {
            return article.getTitle();
        }
    }

    /**
     * @return Kicker for the article on this page or null
     */
    @Nullable
    public String getKicker() {
        Article article = mPage.getArticle();
        if(article == null) {
            return null;
        } else {
            return article.getKicker();
        }
    }

    void incrementIndexInIssue() {
        // Called by IssueViewModel once for each slot ad spread inserted before this page's
        // spread.
        mIndexInIssue++;
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
