/*
 * Builds the reader's view of one issue. The constructor wraps each model spread in a
 * SpreadViewModel, which makes the page view models, and then collects those same page objects
 * into a flat list in the model's page order. Most reads pass straight through to the Issue or
 * look up one of the two lists. addSlotInfos splices made-up one-page slot ad spreads into both
 * lists and raises the stored index of everything after them, so that list positions and indices
 * stay equal.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * View model wrapping the model classes.
 * Add methods that proxy the underlying model class to provide access to the data.
 * <p/>
 * NOTE: Slot ad spreads and pages don't have the matching data in the model classes,
 * they are made up but have been added to view model classes so that we can funnel them
 * in the reader in the same codepaths than normal pages.
 * Some attributes like page|spread index are adjusted when new ad content is introduced.
 * <p/>
 * WARNING: Slot ads change the spread and page lists, so we should not hold references to
 * view model classes and later expect that the view model classes have not been changed.
 *
 * @see Issue
 * @see fi.selbenix.maggio.reader.model.view.PageViewModel
 * @see fi.selbenix.maggio.reader.model.view.SpreadViewModel
 */
public class IssueViewModel {
    @Nonnull
    private final Issue mIssue;
    /**
     * Spreads in reading order, slot ad spreads included; the position of each entry equals its
     * getIndexInIssue.
     */
    @Nonnull
    private final List<SpreadViewModel> mSpreads;
    /**
     * Holds the same page objects that the spreads own, so an index increment made through a
     * spread is seen here too.
     */
    @Nonnull
    private final List<PageViewModel> mPages;

    public IssueViewModel(@Nonnull Issue issue) {
        mIssue = issue;
        // The spreads must exist before the page list, because each page is looked up inside them;
        // this is handed to every spread and page while still under construction.
        mSpreads = createSpreadViewModels(issue.getSpreads(), this);
        mPages = createPageViewModels(issue.getPages());
    }

    @Nonnull
    private List<SpreadViewModel> createSpreadViewModels(@Nonnull List<Spread> spreads,
                                                         @Nonnull IssueViewModel issueViewModel) {
        List<SpreadViewModel> spreadViewModels = new ArrayList<>();
        for (Spread spread : spreads) {
            spreadViewModels.add(new SpreadViewModel(spread, issueViewModel));
        }
        return spreadViewModels;
    }

    /**
     * Pairs each model page with the wrapper its spread already made, matching by identity, so no
     * page gets a second wrapper. A page that belongs to no spread throws IllegalStateException.
     */
    @Nonnull
    private List<PageViewModel> createPageViewModels(@Nonnull List<Page> pages) {
        List<PageViewModel> pageViewModels = new ArrayList<>();
        for (Page page : pages) {
            PageViewModel pageViewModel = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModel != null) {
                    break;
                }
            }
            if (pageViewModel == null) {
                throw new IllegalStateException("No page view model found for page.");
            }
            pageViewModels.add(pageViewModel);
        }
        return pageViewModels;
    }

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }

    @Nonnull
    public String getID() {
        return mIssue.getID();
    }

    @Nonnull
    public PageViewModel getPage(int position) {
        // After addSlotInfos, positions count inserted ad pages, so a position can differ from the
        // model Page's own index.
        return mPages.get(position);
    }

    public int pageCount() {
        return mPages.size();
    }

    @Nullable
    public String getTitle() {
        return mIssue.getTitle();
    }

    @Nullable
    public String getProductName() {
        return mIssue.getProductName();
    }

    @Nullable
    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    @Nullable
    public String getGUID() {
        return mIssue.getGUID();
    }

    @Nonnull
    public SpreadViewModel[] getSpreads() {
        // Returns a new array, a snapshot that later slot ad insertions do not change.
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    @Nonnull
    public SpreadViewModel getSpread(int position) {
        return mSpreads.get(position);
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public int getGridPortraitColumns() {
        return mIssue.getGridPortraitColumns();
    }

    public int getGridCellSpacing() {
        return mIssue.getGridCellSpacing();
    }

    @Nonnull
    public Size sizeOfGridThumbnailInOrientation(@Nonnull Issue.Orientation orientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    @Nonnull
    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    @Nonnull
    public File getIssueBasePath() {
        return mIssue.getIssueBasePath();
    }

    @Nullable
    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    /**
     * Each info's spread index is in the numbering from before any insertion, and addedItems
     * shifts it by the spreads already added; this shift holds when the infos come in ascending
     * order. For example, infos at 2 and 5 place ads at positions 2 and 6. An info whose target
     * spread has no first page is skipped and not counted.
     */
    public void addSlotInfos(@Nonnull List<SlotAdInfo> slotAdInfos) {
        int addedItems = 0;
        for (SlotAdInfo slotAdInfo : slotAdInfos) {
            int slotSpreadIndex = slotAdInfo.getSpreadIndex() + addedItems;
            SpreadViewModel spreadAtIndex = mSpreads.get(slotSpreadIndex);
            PageViewModel firstPage = spreadAtIndex.getFirstPage();
            if (firstPage != null) {
                // The ad page takes the index of the target spread's first page, so it lands just
                // before that page in mPages; this relies on positions in mPages equalling page
                // indices.
                int slotPageIndex = firstPage.getIndexInIssue();
                SpreadViewModel slotAdSpread = new SpreadViewModel(slotAdInfo, slotSpreadIndex, slotPageIndex, this);
                mPages.add(slotPageIndex, slotAdSpread.getLeftPage());
                mSpreads.add(slotSpreadIndex, slotAdSpread);
                // Only the entries after the new spread move up by one, both the spread and each
                // of its pages. For example, inserting at spread 2, whose pages are 3 and 4, moves
                // that spread to 3 and its pages to 4 and 5.
                for (int spreadIndex = slotSpreadIndex + 1; spreadIndex < mSpreads.size(); spreadIndex++) {
                    SpreadViewModel spreadVM = mSpreads.get(spreadIndex);
                    spreadVM.incrementIndexInIssue();
                    for (PageViewModel pageVM : spreadVM.getPages()) {
                        pageVM.incrementIndexInIssue();
                    }
                }
                addedItems++;
            }
        }
    }

    /**
     * Only inserted spreads carry flights. Each flight goes through a reflective call that logs
     * failures instead of throwing.
     */
    public void invalidateSlotAdFlights() {
        for (SpreadViewModel spreadViewModel : mSpreads) {
            if (spreadViewModel.isSlotAdSpread()) {
                spreadViewModel.invalidateSlotAdFlight();
            }
        }
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }

    @Nonnull
    Issue getIssue() {
        return mIssue;
    }

}
