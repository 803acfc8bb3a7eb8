/*
 * Wraps one spread. It is either a model Spread with a page view model for each of its pages, or a
 * made-up one-page slot ad spread built from a SlotAdInfo. The spread owns its page view models.
 * The left, right, first and last page getters ask the model Spread for a Page and map it back to
 * its wrapper by identity. The index in the issue is kept apart from the model so that
 * IssueViewModel can raise it on insertions; the slot ad info decides isSlotAdSpread and
 * invalidateSlotAdFlight.
 */
package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * View model wrapping the model classes.
 * Add methods that proxy the underlying model class to provide access to the data.
 *
 * @see fi.selbenix.maggio.reader.model.view.PageViewModel
 * @see fi.selbenix.maggio.reader.model.Page
 */
public class SpreadViewModel {
    private final Spread mSpread;
    private final List<PageViewModel> mPageViewModels;
    /**
     * Null for issue spreads; set only for inserted slot ad spreads.
     */
    private final SlotAdInfo mSlotAdInfo;
    // Only ever grows, when slot ad spreads are inserted before this spread.
    private int mIndexInIssue;

    SpreadViewModel(@Nonnull Spread spread, @Nonnull IssueViewModel issueViewModel) {
        mSpread = spread;
        // Each page view model is given this spread as its owner, so a page's getSpread returns
        // this wrapper.
        mPageViewModels = createPageViewModels(spread.getPages(), issueViewModel);
        mSlotAdInfo = null;
        // Copied once; later increments never reach the model Spread.
        mIndexInIssue = spread.getIndexInIssue();
    }

    SpreadViewModel(@Nonnull SlotAdInfo slotAdInfo,
                    int indexInIssue,
                    int indexInIssueForSlotPageInSlotSpread,
                    @Nonnull IssueViewModel issueViewModel) {
        // The list has to exist before the page view model is created, because that page is its
        // only entry. The model spread gets it as its left page, which IssueViewModel.addSlotInfos
        // reads back through getLeftPage.
        mPageViewModels = new ArrayList<>();
        PageViewModel pageViewModel = new PageViewModel(slotAdInfo, indexInIssueForSlotPageInSlotSpread,
                this, issueViewModel);
        mPageViewModels.add(pageViewModel);
        mSpread = new Spread();
        mSpread.setIndexInIssue(indexInIssue);
        mSpread.setForcedPageOrientation(Issue.Orientation.INVALID);
        mSpread.setLeftPage(pageViewModel.getPage());
        mSpread.setIssue(issueViewModel.getIssue());

        mSlotAdInfo = slotAdInfo;

        mIndexInIssue = indexInIssue;
    }

    @Nonnull
    private List<PageViewModel> createPageViewModels(@Nonnull List<Page> pages,
                                                     @Nonnull IssueViewModel issueViewModel) {
        List<PageViewModel> pageViewModels = new ArrayList<>();
        for (Page page : pages) {
            pageViewModels.add(new PageViewModel(page, this, issueViewModel));
        }
        return pageViewModels;
    }

    @Nullable
    PageViewModel getPageViewModelForPage(@Nullable Page page) {
        if (page == null) {
            return null;
        }
        for (PageViewModel pageViewModel : mPageViewModels) {
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }
        return null;
    }

    @Nonnull
    Spread getSpread() {
        return mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return mSpread.hasForcedPageOrientation();
    }

    @Nonnull
    public Issue.Orientation getForcedPageOrientation() {
        return mSpread.getForcedPageOrientation();
    }

    @Nonnull
    public List<PageViewModel> getPages() {
        return mPageViewModels;
    }

    @Nullable
    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    @Nullable
    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    @Nullable
    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(mSpread.getFirstPage());
    }

    @Nullable
    public PageViewModel getLastPage() {
        return getPageViewModelForPage(mSpread.getLastPage());
    }

    @Nonnull
    public Rect frameForPage(@Nonnull PageViewModel pageViewModel,
                             @Nonnull Size desiredSize,
                             @Nonnull Issue.Orientation orientation,
                             boolean centerSpreadMidPoint,
                             boolean forceOnePageLayout,
                             boolean canUpscale,
                             boolean canSwitchToAdPageLandscapeThumbnail) {
        // Unwraps to the model Page and lets the model Spread compute the frame with the same
        // options.
        return mSpread.frameForPage(pageViewModel.getPage(), desiredSize, orientation,
                centerSpreadMidPoint, forceOnePageLayout, canUpscale, canSwitchToAdPageLandscapeThumbnail);
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    void incrementIndexInIssue() {
        // Called by IssueViewModel once for each slot ad spread inserted before this one.
        mIndexInIssue++;
    }

    public boolean isSlotAdSpread() {
        return mSlotAdInfo != null;
    }

    public boolean noAdsAfter() {
        // A spread whose model gives no last page counts as allowing ads after it.
        PageViewModel lastPage = getLastPage();
        return lastPage != null && lastPage.getPage().isNoAdsAfter();
    }

    void invalidateSlotAdFlight() {
        // Issue spreads hold no flight, so nothing happens for them. Failures inside the
        // reflective call are logged, not thrown.
        if (mSlotAdInfo != null) {
            AdsPrivateApi.invalidateSlotAdFlight(mSlotAdInfo.getSlotAdFlight());
        }
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" +
                "mSpread=" + mSpread +
                ", mPageViewModels=" + mPageViewModels +
                ", mSlotAdInfo=" + mSlotAdInfo +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }

}
