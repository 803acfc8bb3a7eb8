/*
 * Plain mutable record for one issue, filled from a cursor row by IssuesQuery.issueFromCursor or
 * by LatestIssuesLoader; a field stays null when its column is null or the loader does not read
 * it.
 */
package fi.selbenix.maggio.library.loader;

import android.net.Uri;

import fi.selbenix.maggio.reader.rendering.IntSize;

public class IssueLoadInfo {
    public String guid;
    public Uri uri;
    public String name;
    public String productTag;
    public String productName;
    public String largeCoverImageUrl;
    public IntSize largeCoverImageSize;
    public String smallCoverImageUrl;
    public IntSize smallCoverImageSize;

    public String singleProductId;
    public String bundleProductId;
    public String[] subscriptionProductIds;
    public String purchasesDescription;

    public String encryptionIV;
    public String processState;
    public String description;
}
