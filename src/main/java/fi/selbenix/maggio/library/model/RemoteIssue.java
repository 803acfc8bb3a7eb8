/*
 * Plain data holders that Gson fills from JSON describing a published issue: its identity and
 * timestamps, the downloadable variant with archive, metadata and cover images, and its in-app
 * purchase products. Annotated fields map snake_case JSON keys onto the Java fields. The copy
 * constructors of RemoteIssue, Variant and Image duplicate the nested Variant and Image objects,
 * so a copy can be changed or reset without touching its source. IapProducts is shared by
 * reference. Variant.reset clears a variant in place, and IapProducts turns its subscription list
 * into a comma-separated identifier string.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class RemoteIssue
{
    public RemoteIssue()
    {
        // Empty constructor for Gson.
    }

    /**
     * Copies every field. Strings and primitives are shared as values, the variant is duplicated
     * through its own copy constructor, and a null variant stays null.
     */
    public RemoteIssue(RemoteIssue copyFrom)
    {
        id = copyFrom.id;
        guid = copyFrom.guid;
        name = copyFrom.name;
        createdAt = copyFrom.createdAt;
        updatedAt = copyFrom.updatedAt;
        productName = copyFrom.productName;
        productTag = copyFrom.productTag;
        isPublished = copyFrom.isPublished;
        publishedAt = copyFrom.publishedAt;
        largeCoverImageUrl = copyFrom.largeCoverImageUrl;
        largeCoverImageSize = copyFrom.largeCoverImageSize;
        smallCoverImageUrl = copyFrom.smallCoverImageUrl;
        smallCoverImageSize = copyFrom.smallCoverImageSize;
        // A fresh Variant keeps a later reset() on the copy from clearing the source issue's
        // variant and cover images.
        variant = copyFrom.variant != null ? new Variant(copyFrom.variant) : null;
        metadataVersion = copyFrom.metadataVersion;
        packageVersion = copyFrom.packageVersion;
        // Assigned by reference, so the copy and the source share one IapProducts object, and a
        // change to its fields shows in both.
        iapProducts = copyFrom.iapProducts;
        description = copyFrom.description;
    }

    public int id;
    public String guid;
    public String name;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("product_name")
    public String productName;
    @SerializedName("product_tag")
    public String productTag;
    @SerializedName("published")
    public boolean isPublished;
    @SerializedName("published_at")
    public String publishedAt;

    public String largeCoverImageUrl;

    public String largeCoverImageSize;

    public String smallCoverImageUrl;

    public String smallCoverImageSize;

    public Variant variant;
    public int metadataVersion;
    public int packageVersion;

    @SerializedName("iap_products")
    public IapProducts iapProducts;

    @SerializedName("description")
    public String description;

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("RemoteIssue{");
        sb.append("id=").append(id);
        sb.append(", guid='").append(guid).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", createdAt='").append(createdAt).append('\'');
        sb.append(", updatedAt='").append(updatedAt).append('\'');
        sb.append(", productName='").append(productName).append('\'');
        sb.append(", productTag='").append(productTag).append('\'');
        sb.append(", isPublished=").append(isPublished);
        sb.append(", publishedAt='").append(publishedAt).append('\'');
        sb.append(", iapProducts='").append(iapProducts).append("'");
        sb.append(", largeCoverImageUrl='").append(largeCoverImageUrl).append('\'');
        sb.append(", largeCoverImageSize='").append(largeCoverImageSize).append('\'');
        sb.append(", smallCoverImageUrl='").append(smallCoverImageUrl).append('\'');
        sb.append(", smallCoverImageSize='").append(smallCoverImageSize).append('\'');
        sb.append(", variant=").append(variant);
        sb.append(", metadataVersion=").append(metadataVersion);
        sb.append(", packageVersion=").append(packageVersion);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Downloadable form of the issue: archive and metadata locations with their sizes, the iv, key
     * and sourceIv strings, a source hash and size, and two cover images.
     */
    public static class Variant
    {
        public Variant()
        {
            // Empty constructor for Gson.
        }

        public Variant(Variant copyFrom)
        {
            name = copyFrom.name;
            archiveSize = copyFrom.archiveSize;
            archiveUrl = copyFrom.archiveUrl;
            iv = copyFrom.iv;
            key = copyFrom.key;
            sourceIv = copyFrom.sourceIv;
            metadataSize = copyFrom.metadataSize;
            metadataUrl = copyFrom.metadataUrl;
            sourceHash = copyFrom.sourceHash;
            sourceSize = copyFrom.sourceSize;
            // Images are duplicated for the same reason as the variant itself: Variant.reset calls
            // Image.reset, which would otherwise also clear the source's images.
            largeCover = copyFrom.largeCover != null ? new Image(copyFrom.largeCover) : null;
            thumbnail = copyFrom.thumbnail != null ? new Image(copyFrom.thumbnail) : null;
        }

        /**
         * Clears every field to null or zero in place. The largeCover and thumbnail objects are
         * kept and reset rather than set to null, so anyone holding those Image references sees
         * them cleared. A variant that had no image still has none afterwards.
         */
        public void reset()
        {
            name = null;
            archiveSize = 0;
            archiveUrl = null;
            iv = null;
            key = null;
            sourceIv = null;
            metadataSize = 0;
            metadataUrl = null;
            sourceHash = null;
            sourceSize = 0;
            if (largeCover != null)
            {
                largeCover.reset();
            }
            if (thumbnail != null)
            {
                thumbnail.reset();
            }
        }

        public static class Image
        {
            public Image()
            {
                // Empty constructor for Gson.
            }

            public Image(Image copyFrom)
            {
                width = copyFrom.width;
                height = copyFrom.height;
                size = copyFrom.size;
                url = copyFrom.url;
            }

            public void reset()
            {
                width = 0;
                height = 0;
                size = 0;
                url = null;
            }

            public int width;
            public int height;
            public int size;
            public String url;

            @Override
            public String toString()
            {
                StringBuilder sb = new StringBuilder("Image{");
                sb.append("width=").append(width);
                sb.append(", height=").append(height);
                sb.append(", size=").append(size);
                sb.append(", url='").append(url).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        public String name;

        public long archiveSize;

        public String archiveUrl;

        public String iv;
        public String key;
        public String sourceIv;
        public long metadataSize;
        public String metadataUrl;
        public String sourceHash;
        public long sourceSize;

        public Image largeCover;

        public Image thumbnail;

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder("Variant{");
            // Object.toString adds the class name and identity hash. This tells apart two variants
            // whose fields are equal, such as a copy and its source.
            sb.append("*this*: '").append(super.toString()).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append(", archiveSize=").append(archiveSize);
            sb.append(", archiveUrl='").append(archiveUrl).append('\'');
            sb.append(", iv='").append(iv).append('\'');
            sb.append(", key='").append(key).append('\'');
            sb.append(", sourceIv='").append(sourceIv).append('\'');
            sb.append(", metadataSize=").append(metadataSize);
            sb.append(", metadataUrl='").append(metadataUrl).append('\'');
            sb.append(", sourceHash='").append(sourceHash).append('\'');
            sb.append(", sourceSize=").append(sourceSize);
            sb.append(", largeCover=").append(largeCover);
            sb.append(", thumbnail=").append(thumbnail);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Purchase products of the issue: a bundle product, a single product identifier, the
     * subscription products and a purchase description.
     */
    public static class IapProducts
    {
        @SerializedName("bundle_product")
        public String bundleProduct;

        @SerializedName("single_product_id")
        public String singleProductIdentifier;

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder("IapProducts {");
            sb.append("singleProductIdentifier=").append(singleProductIdentifier);
            sb.append(", bundleProduct='").append(bundleProduct).append('\'');
            sb.append('}');
            return sb.toString();
        }

        /**
         * Read from a key named iap_products inside the object that itself sits under iap_products
         * in the issue JSON.
         */
        @SerializedName("iap_products")
        public SubscriptionProduct[] subscriptionProducts;

        /**
         * Joins the identifier of each subscription product with commas, in array order and with
         * no spaces. Returns null when the array is null and an empty string when it is empty. For
         * identifiers m1 and y1 the result is m1,y1. Each entry is dereferenced, so the array must
         * not hold null entries. A null identifier is appended as the text null.
         */
        public String getSubscriptionProductIdentifiersCsv()
        {
            String csv;
            if (subscriptionProducts == null)
            {
                csv = null;
            }
            else
            {
                StringBuilder identifiers = new StringBuilder();
                for (int i = 0; i < subscriptionProducts.length; ++i)
                {
                    // The comma goes before every entry but the first, so no trailing separator is
                    // left.
                    if (i > 0)
                    {
                        identifiers.append(",");
                    }
                    SubscriptionProduct subscription = subscriptionProducts[i];
                    identifiers.append(subscription.identifier);
                }
                csv = identifiers.toString();
            }
            return csv;
        }

        /**
         * One subscription product, with its kind, identifier, renewal flag, length in months and
         * product tags.
         */
        public static class SubscriptionProduct
        {
            public String kind;
            public String identifier;
            public boolean autorenewing;
            public int months;
            @SerializedName("product_tags")
            public String[] productTags;

            @Override
            public String toString()
            {
                return "SubscriptionProducts{"
                    + "kind='" + kind + '\''
                    + ", identifier='" + identifier + '\''
                    + ", autorenewing=" + autorenewing
                    + ", months=" + months
                    + ", productTags=" + Arrays.toString(productTags)
                    + '}';
            }
        }

        @SerializedName("purchases_description")
        public String purchasesDescription;
    }
}
