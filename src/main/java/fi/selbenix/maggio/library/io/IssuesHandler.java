/*
 * Turns a streamed issue list into one content-provider batch that mirrors the server's issues
 * locally. Each parsed issue becomes an insert or update stamped with a batch id shared by the
 * whole run, and a final delete removes every row carrying a different id. Tokens and analytics
 * attributes met in the stream are passed to subclass hooks as parsing proceeds, before the batch
 * is applied. Observers are notified once, after the batch.
 */
package fi.selbenix.maggio.library.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Parse the issue data stream coming from API.
 */
public abstract class IssuesHandler extends AbstractHandler {
    private IssuesJsonStreamParser.CoverSelector mCoverSelector;
    private IssuesJsonStreamParser.VariantSelector mVariantSelector;
    /**
     * Only affects logging: issues lacking encryption keys are still stored when this is set.
     */
    private boolean mExpectAuthorized = false;

    public IssuesHandler(final ContentResolver resolver, final IssuesJsonStreamParser.CoverSelector coverSelector,
                         final IssuesJsonStreamParser.VariantSelector variantSelector) {
        super(resolver);
        mCoverSelector = coverSelector;
        mVariantSelector = variantSelector;
    }

    public abstract void onAuthToken(String authToken);

    public abstract void onToken(String token);

    public abstract void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes);

    /**
     * Returns this so the flag can be set while constructing the handler.
     */
    public IssuesHandler withExpectAuthorized(boolean authorized) {
        mExpectAuthorized = authorized;
        return this;
    }

    /**
     * Only this stream entry point sends the change notification; calling the Reader overload
     * directly applies the batch without one.
     */
    @Override
    public void parseAndApply(final InputStream in) throws IOException {
        super.parseAndApply(in);
        // Notify observers at one time only
        mResolver.notifyChange(RemoteIssues.CONTENT_URI, null, false);
    }

    @Override
    protected void parse(final Reader in, final ArrayList<ContentProviderOperation> operations) throws IOException {
        // Generated once per parse, so every row written in this run carries the same value; if
        // the feed has no issues, the trailing delete clears every stored row.
        final String batchId = nextBatchId();
        new IssuesJsonStreamParser(mCoverSelector, mVariantSelector) {
            @Override
            protected void onRemoteIssue(final JsonReader reader, final RemoteIssue remoteIssue) {
                final RemoteIssue.IapProducts iapProducts = remoteIssue.iapProducts;
                final RemoteIssue.Variant remoteVariant = remoteIssue.variant;

                if (mExpectAuthorized && (TextUtils.isEmpty(remoteVariant.iv) || TextUtils.isEmpty(remoteVariant.key))) {
                    Log.debug("expecting authorized data but encryption keys not present " + remoteIssue);
                }

                final ContentProviderOperation.Builder builder;
                // A provider query per issue decides the operation: existing guids are updated
                // through their own URI, new ones inserted with the guid set explicitly.
                if (RemoteIssues.issueExists(mResolver, remoteIssue.guid)) {
                    // appendNotify is given false on both URIs, leaving notification to the single
                    // notifyChange made after the batch.
                    builder = ContentProviderOperation.newUpdate(RemoteIssues.appendNotify(RemoteIssues.buildRemoteIssueUri(remoteIssue.guid), false));
                } else {
                    builder = ContentProviderOperation.newInsert(RemoteIssues.appendNotify(RemoteIssues.CONTENT_URI, false));
                    builder.withValue("guid", remoteIssue.guid);
                }
                // Every issue column is rewritten on update too; published is stored as 1 or 0 and
                // subscription ids are flattened to one CSV string.
                builder
                        .withValue("product_name", remoteIssue.productName)
                        .withValue("created_at", remoteIssue.createdAt)
                        .withValue("name", remoteIssue.name)
                        .withValue("updated_at", remoteIssue.updatedAt)
                        .withValue("id", remoteIssue.id)
                        .withValue("product_tag", remoteIssue.productTag)
                        .withValue("published", remoteIssue.isPublished ? 1 : 0)
                        .withValue("published_at", remoteIssue.publishedAt)
                        .withValue("large_cover_image_url", remoteIssue.largeCoverImageUrl)
                        .withValue("large_cover_image_size", remoteIssue.largeCoverImageSize)
                        .withValue("small_cover_image_url", remoteIssue.smallCoverImageUrl)
                        .withValue("small_cover_image_size", remoteIssue.smallCoverImageSize)
                        .withValue("metadata_version", remoteIssue.metadataVersion)
                        .withValue("package_version", remoteIssue.packageVersion)
                        .withValue("single_product_id", iapProducts.singleProductIdentifier)
                        .withValue("bundle_product", iapProducts.bundleProduct)
                        .withValue("subscription_product_ids", iapProducts.getSubscriptionProductIdentifiersCsv())
                        .withValue("purchases_description", iapProducts.purchasesDescription)
                        .withValue("description", remoteIssue.description);
                // Variant fields, including encryption material, share the row with the issue, and
                // batch_id marks the row as seen in this run.
                builder
                        .withValue("variant_name", remoteVariant.name)
                        .withValue("archive_size", remoteVariant.archiveSize)
                        .withValue("archive_url", remoteVariant.archiveUrl)
                        .withValue("encryption_iv", remoteVariant.iv)
                        .withValue("encryption_key", remoteVariant.key)
                        .withValue("encryption_source_iv", remoteVariant.sourceIv)
                        .withValue("metadata_size", remoteVariant.metadataSize)
                        .withValue("metadata_url", remoteVariant.metadataUrl)
                        .withValue("source_hash", remoteVariant.sourceHash)
                        .withValue("source_size", remoteVariant.sourceSize)
                        .withValue("batch_id", batchId);
                operations.add(builder.build());
            }

            // These hooks fire during parsing, before any operation is applied.
            @Override
            protected void onToken(String token) {
                IssuesHandler.this.onToken(token);
            }

            @Override
            protected void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes) {
                IssuesHandler.this.onAnalyticsGlobalAttributes(analyticsGlobalAttributes);
            }

            @Override
            protected void onAuthToken(String authToken) {
                IssuesHandler.this.onAuthToken(authToken);
            }

        }.parse(in);

        // When parsing is complete, delete records with old batch id to
        // remove issues not present in the current batch.
        operations.add(ContentProviderOperation.newDelete(RemoteIssues.CONTENT_URI)
                .withSelection("batch_id <> ?",
                        new String[]{batchId})
                .build());
    }

    /**
     * Sum of wall-clock and uptime milliseconds as a decimal string, e.g. 1000 and 50 give "1050";
     * the trailing delete relies on it differing from ids left by earlier runs.
     */
    private String nextBatchId() {
        return String.valueOf(System.currentTimeMillis() + SystemClock.uptimeMillis());
    }

}
