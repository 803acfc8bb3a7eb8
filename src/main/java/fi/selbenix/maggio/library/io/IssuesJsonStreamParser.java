/*
 * Reads a JSON issue feed as a stream with Gson's JsonReader, builds a RemoteIssue for each issue
 * object and passes results to abstract callbacks that subclasses supply. The root is either an
 * object holding an "issues" array plus token and analytics fields, or a bare issues array. Before
 * each issue, the per-issue OK flag is set to true and both selectors are reset. Covers and
 * variants are then handed to the selectors as they are read. When an issue object closes, it is
 * delivered through onRemoteIssue only if it passed the checks; otherwise it is counted as failed.
 */
package fi.selbenix.maggio.library.io;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.util.ParseUtils;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IssuesJsonStreamParser {
	public static final String NO_PUBLISHED_AT = "1970-01-01T00:00:00+00:00";
	/**
	 * The parsed and failed counters are never reset, so they keep adding up over repeated parse
	 * calls on the same instance.
	 */
	private int mNumIssuesParsed;
	private int mNumIssuesFailed;
	private VariantSelector mVariantSelector;
	private CoverSelector mCoverSelector;
	/**
	 * Set to true before each issue; parseImage clears it when an image width or height falls back
	 * to -1.
	 */
	private boolean mIssueParseOK;

	/**
	 * Both selectors are required and are shared by every issue this instance parses.
	 */
	public IssuesJsonStreamParser(CoverSelector coverHandler,
			VariantSelector variantHandler) {
		if (coverHandler == null) {
			throw new IllegalArgumentException("coverHandler cannot be null");
		}
		if (variantHandler == null) {
			throw new IllegalArgumentException("variantHandler cannot be null");
		}
		mCoverSelector = coverHandler;
		mVariantSelector = variantHandler;
	}

	public int getNumIssuesParsed() {
		return mNumIssuesParsed;
	}

	public int getNumIssuesFailed() {
		return mNumIssuesFailed;
	}

	/**
	 * The reader is not closed here; closing it is left to the caller.
	 */
	public void parse(Reader in) throws IOException {
		JsonReader reader = new JsonReader(in);
		parseRemoteIssues(reader);
	}

	public void parse(InputStream in) throws IOException {
		// No charset is given, so bytes are decoded with the platform default charset.
		parse(new InputStreamReader(in));
	}

	/**
	 * Root members are handled in document order, so with {"token":"x","issues":[...]} onToken
	 * runs before any issue callback. Unknown keys are skipped.
	 */
	private void parseRemoteIssues(JsonReader reader) throws IOException {
		JsonToken rootToken = reader.peek();
		if (rootToken == JsonToken.BEGIN_OBJECT) {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if("issues".equals(name)){
					parseIssues(reader);

				} else if("token".equals(name)){
					parseToken(reader);

				} else if("analytics_global_attributes".equals(name)){
					parseAnalyticsGlobalAttributes(reader);

				} else if("maggio_bearer_token".equals(name)) {
					parseAuthToken(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} else if (rootToken == JsonToken.BEGIN_ARRAY) {
			parseIssues(reader);
		} else {
			// Any other root, such as a string or null, throws JsonSyntaxException, which is
			// unchecked.
			throw new JsonSyntaxException("expected begin object or begin array but was: " + rootToken);
		}
	}

	private void parseIssues(JsonReader reader) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			// Resetting here keeps the selectors from carrying state from the previous issue into
			// this one.
			mIssueParseOK=true;
			mVariantSelector.reset();
			mCoverSelector.reset();
			parseIssue(reader);
		}
		reader.endArray();
	}

	private void parseToken(JsonReader reader) throws IOException {
		// A JSON null here makes nextString throw, which aborts the whole parse.
		String token = reader.nextString();
		onToken(token);
	}

	private void parseAnalyticsGlobalAttributes(JsonReader reader) throws IOException {
		reader.beginObject();
		JSONObject analyticsGlobalAttributes = new JSONObject();
		try {
			while (reader.hasNext()) {
				String name = reader.nextName();

				JsonToken token = reader.peek();
				// Only flat scalar values are kept. Nested objects, arrays and nulls are logged
				// and skipped. A fractional number such as 1.5 makes nextLong throw
				// NumberFormatException.
				switch (token) {
					case STRING:
						analyticsGlobalAttributes.put(name, reader.nextString());
						break;
					case BOOLEAN:
						analyticsGlobalAttributes.put(name, reader.nextBoolean());
						break;
					case NUMBER:
						analyticsGlobalAttributes.put(name, reader.nextLong());
						break;
					default:
						Log.warn("Unsupported token type: " + token);
						reader.skipValue();
						break;
				}
			}
		} catch (JSONException e) {
			Log.error(e);
		}

		onAnalyticsGlobalAttributes(analyticsGlobalAttributes);
		reader.endObject();
	}

	private void parseAuthToken(JsonReader reader) throws IOException {
		String authToken = reader.nextString();
		onAuthToken(authToken);
	}

	private void parseIssue(JsonReader reader) throws IOException {
		reader.beginObject();
		// hasVariants records only that the all_variants key was present, even if its object is
		// empty.
		RemoteIssue issue = new RemoteIssue();
		boolean hasVariants = false;
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("id".equals(name)) {
				issue.id = reader.nextInt();
			} else if ("guid".equals(name)) {
				issue.guid = reader.nextString();
			} else if ("name".equals(name)) {
				issue.name = reader.nextString();
			} else if ("product_name".equals(name)) {
				issue.productName = reader.nextString();
			} else if ("product_tag".equals(name)) {
				issue.productTag = reader.nextString();
			} else if ("published".equals(name)) {
				issue.isPublished = reader.nextBoolean();
			} else if ("published_at".equals(name)) {
				// published_at is optional; NO_PUBLISHED_AT is the fallback given to
				// ParseUtils.optString.
				issue.publishedAt = ParseUtils.optString(reader,NO_PUBLISHED_AT);
			} else if ("updated_at".equals(name)) {
				issue.updatedAt = reader.nextString();
			} else if ("created_at".equals(name)) {
				issue.createdAt = reader.nextString();
			} else if ("iap_products".equals(name)) {
				parseIapProducts(reader, issue);
			} else if ("covers".equals(name)) {
				parseCovers(reader, issue);
			} else if ("all_variants".equals(name)) {
				hasVariants = true;
				parseVariants(reader, issue);
			} else if ("version_state".equals(name)) {
				parseVersionState(reader, issue);
			} else if("description".equals(name)) {
				// Only a string description is stored; null or any other type is skipped and
				// leaves the field unset.
				if(reader.peek()==JsonToken.STRING){
					issue.description=reader.nextString();
				} else {
					reader.skipValue();
				}
			} else {
				reader.skipValue();
			}
		}
		// This class never assigns issue.variant, so it is non-null only if something else sets
		// it, such as the VariantSelector. For example, an issue whose variant thumbnail has a
		// width that falls back to -1 is counted as failed here, even though the selector has
		// already seen that variant.
		if(!hasVariants || ( issue.variant == null || !mIssueParseOK) ) {
			mNumIssuesFailed++;
			Log.warn("issue is missing required data and is skipped, issue: "+issue+", parsed: "+mNumIssuesParsed+", failed: "+mNumIssuesFailed);
		} else {
			mNumIssuesParsed++;
			// endObject below expects the reader to sit at this issue's closing brace, so the
			// callback must leave the reader where it is.
			onRemoteIssue(reader, issue);
		}
		reader.endObject();
	}

	private void parseIapProducts(JsonReader reader, RemoteIssue issue) throws IOException {
		RemoteIssue.IapProducts iapProducts = new RemoteIssue.IapProducts();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("single_product_id".equals(name)) {
				// Product ids are lowercased with Locale.US so the result does not depend on the
				// device locale.
				iapProducts.singleProductIdentifier = reader.nextString().toLowerCase(Locale.US);
			} else if ("bundle_product".equals(name)) {
				iapProducts.bundleProduct = reader.nextString().toLowerCase(Locale.US);
			} else if ("play_purchases_description".equals(name)) {
				iapProducts.purchasesDescription = reader.nextString();
			} else if ("play_subscription_products".equals(name)) {
				iapProducts.subscriptionProducts = parseIapSubscriptionProducts(reader);
			} else if ("purchases_description".equals(name)) {
				// fallback, in case play specific is missing
				if (iapProducts.purchasesDescription == null) {
					// The Play-specific key wins in either order. If it comes first, this branch
					// skips the generic value. If it comes later, it overwrites the generic value
					// stored here.
					iapProducts.purchasesDescription = reader.nextString();
				} else {
					reader.skipValue();
				}
			} else if ("subscription_products".equals(name)) {
				// fallback, in case play specific is missing
				if (iapProducts.subscriptionProducts == null) {
					iapProducts.subscriptionProducts = parseIapSubscriptionProducts(reader);
				} else {
					reader.skipValue();
				}
			} else {
				reader.skipValue();
			}
		}
		issue.iapProducts = iapProducts;
		reader.endObject();
	}

	/**
	 * Each array element becomes one SubscriptionProduct. The list is then sorted by months before
	 * it is turned into an array.
	 */
	private RemoteIssue.IapProducts.SubscriptionProduct[] parseIapSubscriptionProducts(JsonReader reader) throws IOException {
		List<RemoteIssue.IapProducts.SubscriptionProduct> subscriptionProducts = new ArrayList<RemoteIssue.IapProducts.SubscriptionProduct>();
		reader.beginArray();
		while (reader.hasNext()) {
			RemoteIssue.IapProducts.SubscriptionProduct subscriptionProduct = new RemoteIssue.IapProducts.SubscriptionProduct();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("kind".equals(name)) {
					subscriptionProduct.kind = reader.nextString();
				} else if ("identifier".equals(name)) {
					subscriptionProduct.identifier = reader.nextString().toLowerCase(Locale.US);
				} else if ("autorenewing".equals(name)) {
					subscriptionProduct.autorenewing = reader.nextBoolean();
				} else if ("months".equals(name)) {
					subscriptionProduct.months = reader.nextInt();
				} else if ("product_tags".equals(name)) {
					reader.beginArray();
					List<String> productTags = new ArrayList<String>();
					while ( reader.hasNext() ) {
						productTags.add(reader.nextString());
					}
					reader.endArray();
					subscriptionProduct.productTags = productTags.toArray(new String[productTags.size()]);
				} else {
					reader.skipValue();
				}
			}
			subscriptionProducts.add(subscriptionProduct);
			reader.endObject();
		}
		reader.endArray();
		sortSubscriptionProducts(subscriptionProducts);
		return subscriptionProducts.toArray(new RemoteIssue.IapProducts.SubscriptionProduct[subscriptionProducts.size()]);
	}

	private void sortSubscriptionProducts(List<RemoteIssue.IapProducts.SubscriptionProduct> subscriptionProducts) {
		Collections.sort(subscriptionProducts, new Comparator<RemoteIssue.IapProducts.SubscriptionProduct>() {
			@Override
			public int compare(RemoteIssue.IapProducts.SubscriptionProduct o1, RemoteIssue.IapProducts.SubscriptionProduct o2) {
				// Sorts ascending by months. Collections.sort is stable, so products with equal
				// months keep their feed order.
				return o1.months < o2.months ? -1 : o1.months == o2.months ? 0 : 1;
			}
		});
	}

	/**
	 * The covers object maps each cover name to its attributes. These locals are not reset between
	 * covers, so a cover that lacks a field is reported with the previous cover's value, or null/0
	 * for the first cover.
	 */
	private void parseCovers(JsonReader reader, RemoteIssue issue) throws IOException {
		String url = null;
		String imageFormat = null;
		int width = 0, height = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			String coverName = reader.nextName();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("width".equals(name)) {
					width = reader.nextInt();
				} else if ("height".equals(name)) {
					height = reader.nextInt();
				} else if ("url".equals(name)) {
					url = reader.nextString();
				} else if ("image_format".equals(name)) {
					imageFormat = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			// The selector is called once per cover, before the covers object has been fully read.
			mCoverSelector.onCover(issue, coverName, url, width, height, imageFormat);
			reader.endObject();
		}
		reader.endObject();
	}

	/**
	 * A single Variant instance is created for the first entry and refilled in place for every
	 * later one. A selector that keeps the reference will therefore see it overwritten by later
	 * entries.
	 */
	private void parseVariants(JsonReader reader, RemoteIssue issue) throws IOException {
		reader.beginObject();
		RemoteIssue.Variant variant = null;
		while (reader.hasNext()) {
			if(variant==null) {
				variant = new RemoteIssue.Variant();
				variant.thumbnail = new RemoteIssue.Variant.Image();
				variant.largeCover = new RemoteIssue.Variant.Image();
			} else {
				variant.reset();
			}
			// The member name of each all_variants entry becomes the variant's name.
			variant.name = reader.nextName();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if("large_cover".equals(name)) {
					parseImage(reader, variant.largeCover);
				} else if("thumbnail".equals(name)) {
					parseImage(reader, variant.thumbnail);
				} else if ("archive_size".equals(name)) {
					variant.archiveSize = reader.nextLong();
				} else if ("archive_url".equals(name)) {
					variant.archiveUrl = reader.nextString();
				} else if ("iv".equals(name)) {
					variant.iv = reader.nextString();
				} else if ("key".equals(name)) {
					variant.key = reader.nextString();
				} else if ("source_iv".equals(name)) {
					variant.sourceIv = reader.nextString();
				} else if ("metadata_size".equals(name)) {
					variant.metadataSize = reader.nextLong();
				} else if ("metadata_url".equals(name)) {
					variant.metadataUrl = reader.nextString();
				} else if ("source_hash".equals(name)) {
					variant.sourceHash = reader.nextString();
				} else if ("source_size".equals(name)) {
					variant.sourceSize = reader.nextLong();
				} else {
					reader.skipValue();
				}
			}
			// The variant is offered to the selector as soon as its own object has been read.
			mVariantSelector.onVariant(issue, variant);
			reader.endObject();
		}
		reader.endObject();
	}

	private void parseImage(JsonReader reader, RemoteIssue.Variant.Image image) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if("width".equals(name)) {
				// If ParseUtils.optInt yields the -1 fallback, the whole current issue is marked
				// as failed.
				image.width = ParseUtils.optInt(reader, -1);
				if(image.width==-1) {
					mIssueParseOK=false;
				}

			} else if("height".equals(name)) {
				image.height = ParseUtils.optInt(reader, -1);
				if(image.height==-1) {
					mIssueParseOK=false;
				}
			} else if("size".equals(name)) {
				// size is read strictly with nextInt, unlike width and height, so a null here
				// throws instead of marking the issue.
				image.size = reader.nextInt();
			} else if("url".equals(name)) {
				image.url = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Only the two version numbers are read; other keys are skipped.
	 */
	private void parseVersionState(JsonReader reader, RemoteIssue issue) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("metadata_version".equals(name)) {
				issue.metadataVersion = reader.nextInt();
			} else if ("package_version".equals(name)) {
				issue.packageVersion = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Receives the root-level "token" string.
	 */
	protected abstract void onToken(String token);

	/**
	 * Receives the root-level "maggio_bearer_token" string.
	 */
	protected abstract void onAuthToken(String authToken);

	/**
	 * Receives the collected flat attributes, including partial results after a JSONException.
	 */
	protected abstract void onAnalyticsGlobalAttributes(JSONObject analyticsGlobalAttributes);

	/**
	 * Called only for issues that pass the checks in parseIssue, while the reader is still inside
	 * that issue's object.
	 */
	protected abstract void onRemoteIssue(JsonReader reader, RemoteIssue issue);

	/**
	 * reset() is called before each issue, and onCover once for each entry in that issue's covers
	 * object.
	 */
	public static interface CoverSelector {
		void reset();
		void onCover(RemoteIssue issue, String coverName, String coverUrl, int width, int height, String imageFormat);
	}

	/**
	 * reset() is called before each issue, and onVariant once for each all_variants entry, always
	 * with the same reused Variant instance.
	 */
	public static interface VariantSelector {
		void reset();
		void onVariant(RemoteIssue issue, RemoteIssue.Variant variant);
	}
}
