/*
 * Defines the column list used to query issues and turns one cursor row into an IssueLoadInfo. The
 * index constants address columns by their position in PROJECTION, so adding, removing or moving a
 * column there means updating its index and every later index together. ProductIssuesLoader,
 * SecondaryIssuesLoader and SingleIssueLoader each pass PROJECTION to their CursorLoader and call
 * issueFromCursor for each row.
 */
package fi.selbenix.maggio.library.loader;

import android.database.Cursor;

import fi.selbenix.maggio.library.provider.LibraryContract;

public class IssuesQuery {
	static public String[] PROJECTION = {
        "guid",
			"name",
			"product_tag",
			"product_name",
			"large_cover_image_url",
			"large_cover_image_size",
			"small_cover_image_url",
			"small_cover_image_size",
			"single_product_id",
			"bundle_product",
			"subscription_product_ids",
			"purchases_description",
			"encryption_iv",
			"process_state",
			"description"
	};

	static public int GUID = 0;
	static public int NAME = 1;
	static public int PRODUCT_TAG = 2;
	static public int PRODUCT_NAME = 3;
	static public int LARGE_COVER_IMAGE_URL = 4;
	static public int LARGE_COVER_IMAGE_SIZE = 5;
	static public int SMALL_COVER_IMAGE_URL = 6;
	static public int SMALL_COVER_IMAGE_SIZE = 7;
	static public int SINGLE_PRODUCT_ID = 8;
	static public int BUNDLE_PRODUCT_ID = 9;
	static public int SUBSCRIPTION_PRODUCT_IDS = 10;
	static public int PURCHASES_DESCRIPTION = 11;
	static public int ENCRYPTION_IV = 12;
    /**
     * Index 13 matches the process_state entry in PROJECTION.
     */
    static public int PROCESS_STATE = 13;
	static public int DESCRIPTION = 14;

	/**
	 * Reads the row the cursor currently points at and does not move the cursor; callers advance
	 * it themselves.
	 */
	public static IssueLoadInfo issueFromCursor(Cursor cursor) {
        IssueLoadInfo issue = new IssueLoadInfo();
        issue.guid = cursor.getString(GUID);
        // The URI is derived from the guid rather than read from a column.
        issue.uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(issue.guid);
        issue.name = cursor.getString(NAME);
        issue.productTag = cursor.getString(PRODUCT_TAG);
        issue.productName = cursor.getString(PRODUCT_NAME);
        issue.largeCoverImageUrl = cursor.getString(LARGE_COVER_IMAGE_URL);

        String coverSize = cursor.getString(LARGE_COVER_IMAGE_SIZE);
        // Size text is parsed only when present, so a null column leaves largeCoverImageSize null.
        if (coverSize != null) {
            issue.largeCoverImageSize = LibraryContract.RemoteIssues.parseImageSize(coverSize);
        }

        issue.smallCoverImageUrl = cursor.getString(SMALL_COVER_IMAGE_URL);
        coverSize = cursor.getString(SMALL_COVER_IMAGE_SIZE);
        if (coverSize != null) {
            issue.smallCoverImageSize = LibraryContract.RemoteIssues.parseImageSize(coverSize);
        }

        issue.singleProductId = cursor.getString(SINGLE_PRODUCT_ID);
        issue.bundleProductId = cursor.getString(BUNDLE_PRODUCT_ID);

        String subscriptionIds = cursor.getString(SUBSCRIPTION_PRODUCT_IDS);
        if (subscriptionIds != null) {
            // Splits on commas with String.split, which drops trailing empty pieces: "a,b," gives
            // ["a","b"], and "a" gives a one-element array.
            issue.subscriptionProductIds = subscriptionIds.split(",");
        }

        issue.purchasesDescription = cursor.getString(PURCHASES_DESCRIPTION);

        issue.encryptionIV = cursor.getString(ENCRYPTION_IV);

        issue.processState = cursor.getString(PROCESS_STATE);

        issue.description = cursor.getString(DESCRIPTION);

        return issue;
    }
}
