/*
 * Chooses, while an issue's JSON is parsed, which cover image URLs and which content variant a
 * RemoteIssue keeps. Covers arrive one at a time through onCover. The widths chosen so far live in
 * fields, so the instance remembers earlier covers until reset clears them. Variants are ranked by
 * their position in a preferred-name list, lower index better. onVariant keeps the best match seen
 * and can fall back to an unlisted variant. from(Context) derives the target widths from the
 * screen.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.content.res.Resources;

import fi.selbenix.maggio.library.io.IssuesJsonStreamParser;
import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.reader.model.VariantConfigurator;
import fi.selbenix.richiekit.Log;

public class IssueResourceSelector implements IssuesJsonStreamParser.CoverSelector, IssuesJsonStreamParser.VariantSelector {
    private boolean mAllwaysMatchSomeVariant = false;
    private int mMaxSmallWidth;
    private int mMaxLargeWidth;
    /**
     * Widths of the covers currently chosen for the large and small slots; 0 means none yet.
     */
    private int mSelectedLargeWidth = 0;
    private int mSelectedSmallWidth = 0;
    /**
     * Index in mPreferredVariants of the best variant matched so far, or -1 before any match.
     */
    private int mMatchedVariantIndex = -1;
    private String[] mPreferredVariants;

    public IssueResourceSelector(int targetWidthSmall, int targetWidthLarge, String[] preferredVariants) {
        mMaxSmallWidth = targetWidthSmall;
        mMaxLargeWidth = targetWidthLarge;
        mPreferredVariants = preferredVariants;
    }

    public static IssueResourceSelector from(Context context) {
        final Resources resources = context.getResources();
        final int screenWidth = resources.getDisplayMetrics().widthPixels;
        final int screenHeight = resources.getDisplayMetrics().heightPixels;
        // The small target is 80% of half the shorter screen side, the large target the whole
        // shorter side: a 1080x1920 screen gives 432 and 1080.
        final int targetSmallCoverWidth = (int) ((Math.min(screenWidth, screenHeight) / 2) * 0.8f);
        final int targetLargeCoverWidth = Math.min(screenWidth, screenHeight);

        return new IssueResourceSelector(targetSmallCoverWidth, targetLargeCoverWidth, VariantConfigurator.buildPrioritizedSupportedVariantsList(context));
    }

    public void setAllwaysMatchSomeVariant(boolean value) {
        mAllwaysMatchSomeVariant = value;
    }

    @Override
    public void onCover(RemoteIssue remoteIssue, String coverName, String url, int width, int height, String imageFormat) {
        boolean noExistingLargeCoverImageUrl = remoteIssue.largeCoverImageUrl == null;
        // A large cover replaces the pick when none is set, or when it is wider than the current
        // pick yet no wider than mMaxLargeWidth; with a max of 1080, widths 600, 1200, 1000
        // arriving in that order leave 1000.
        boolean largeCoverFitsOnScreen = width > mSelectedLargeWidth && width <= mMaxLargeWidth;

        // select the widest cover that fits on screen, or any cover if none is selected yet
        if (noExistingLargeCoverImageUrl || largeCoverFitsOnScreen) {
            remoteIssue.largeCoverImageUrl = url;
            remoteIssue.largeCoverImageSize = LibraryContract.RemoteIssues.formatImageSize(width, height);

            mSelectedLargeWidth = width;
        }

        boolean noExistingSmallCoverImageUrl = remoteIssue.smallCoverImageUrl == null;
        // While the chosen small cover is wider than mMaxSmallWidth, any narrower cover replaces
        // it, even one still too wide: with a max of 432, widths 900, 700, 400 in turn end at 400.
        boolean smallCoverSmallerThanTooBigAlreadySelected = mSelectedSmallWidth > mMaxSmallWidth && width < mSelectedSmallWidth;
        // Otherwise a cover replaces the pick only when it is wider and strictly below the
        // maximum, unlike the large limit, which is inclusive.
        boolean smallCoverInRange = width > mSelectedSmallWidth && width < mMaxSmallWidth;

        // select the widest cover in range; while the selected one is too wide, prefer narrower ones
        if (noExistingSmallCoverImageUrl || smallCoverSmallerThanTooBigAlreadySelected || smallCoverInRange) {
            remoteIssue.smallCoverImageUrl = url;
            remoteIssue.smallCoverImageSize = LibraryContract.RemoteIssues.formatImageSize(width, height);

            mSelectedSmallWidth = width;
        }
    }

    @Override
    public void onVariant(RemoteIssue remoteIssue, RemoteIssue.Variant variant) {
        // Index 0 is the top preference, so no later variant can beat it.
        if (mMatchedVariantIndex == 0) {
            return; // already got the best
        }

        for (int i = 0; i < mPreferredVariants.length; i++) {
            // stop checking if something better already matched
            if (mMatchedVariantIndex != -1 && i > mMatchedVariantIndex) {
                return;
            }

            if (mPreferredVariants[i].equalsIgnoreCase(variant.name)) {
                mMatchedVariantIndex = i;
                remoteIssue.variant = new RemoteIssue.Variant(variant);
                return;
            }
        }

        // Reached when the name is not in the list ahead of any current match. The fallback takes
        // the first such variant, and a listed variant arriving later still replaces it.
        if (remoteIssue.variant == null && mAllwaysMatchSomeVariant) {
            Log.verbose("selected variant since nothing matched: %s for issue: %s", variant.name, remoteIssue.guid);
            remoteIssue.variant = new RemoteIssue.Variant(variant);
        }
    }

    @Override
    public void reset() {
        mMatchedVariantIndex = -1;
        mSelectedLargeWidth = 0;
        mSelectedSmallWidth = 0;
    }
}
