/*
 * Carries the metadata needed to open one issue, namely its URI, an encryption flag, in-app
 * product identifiers, cover image and description, and lets it travel between Android components
 * by implementing Parcelable. writeToParcel and the Parcel constructor must handle the fields in
 * exactly the same order, because a Parcel is read back sequentially with no field names. CREATOR
 * rebuilds instances by calling that constructor. containsIapProducts tells callers whether any
 * purchase identifier is present.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.maggio.reader.rendering.IntSize;

import java.util.Arrays;

/**
 * Datatype to wrap important issue metadata needed for opening the issue.
 *
 * This datatype implements Parcelable so that it can be sent with intents.
 */
public class IssueOpenMeta implements Parcelable {
    /**
     * Written with writeValue and read with readValue, so a null URI survives the round trip.
     */
    final     Uri      uri;
    final     boolean  hasEncryptionKeys;
    final     String   productTag;
    final     String   singleProductIdentifier;
    final     String   bundleProductIdentifier;
    /**
     * May be null; writeStringArray and createStringArray carry null through as null rather than
     * as an empty array.
     */
    final     String[] subscriptionProductIdentifiers;
    final     String   purchasesDescription;
    final     String   productName;
    final     String   name;
    final     String   largeCoverImageUrl;
    /**
     * Sent with writeValue, so IntSize has to be a type that Parcel.writeValue accepts, or writing
     * fails at runtime.
     */
    final IntSize largeCoverImageSize;
    final     String description;

    public IssueOpenMeta(Uri uri,
                         boolean hasEncryptionKeys,
                         String productTag,
                         String singleProductIdentifier,
                         String bundleProductId,
                         String[] subscriptionProductIdentifiers,
                         String purchasesDescription,
                         String productName,
                         String name,
                         String largeCoverImageUrl,
                         IntSize largeCoverImageSize,
                         String description) {
        this.uri = uri;
        this.hasEncryptionKeys = hasEncryptionKeys;
        this.productTag = productTag;
        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductId;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;
        this.productName = productName;
        this.name = name;
        this.largeCoverImageUrl = largeCoverImageUrl;
        this.largeCoverImageSize = largeCoverImageSize;
        this.description = description;
    }

    /**
     * True when any one of the three identifiers is non-null, and an empty subscription array
     * still counts. For example, single and bundle null with subscriptions new String[0] gives
     * true.
     */
    public boolean containsIapProducts() {
        return singleProductIdentifier != null || bundleProductIdentifier != null || subscriptionProductIdentifiers != null;
    }

    @Override
    public String toString() {
        return "IssueOpenMeta{" +
                "uri=" + uri +
                ", hasEncryptionKeys=" + hasEncryptionKeys +
                ", productTag='" + productTag + '\'' +
                ", singleProductIdentifier='" + singleProductIdentifier + '\'' +
                ", bundleProductIdentifier='" + bundleProductIdentifier + '\'' +
                ", subscriptionProductIdentifiers=" + Arrays.toString( subscriptionProductIdentifiers ) +
                ", purchasesDescription='" + purchasesDescription + '\'' +
                ", productName='" + productName + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    /**
     * The framework finds this public static field, named CREATOR, to rebuild instances and arrays
     * of them from a Parcel.
     */
    public static final Parcelable.Creator<IssueOpenMeta> CREATOR = new Parcelable.Creator<IssueOpenMeta>() {
        @Override
        public IssueOpenMeta createFromParcel(Parcel p) {
            return new IssueOpenMeta(p);
        }
        @Override
        public IssueOpenMeta[] newArray(int size) {
            return new IssueOpenMeta[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(uri);
        // The boolean is stored as a single byte, 1 or 0, and the constructor reads back any
        // non-zero byte as true.
        parcel.writeByte((byte) (hasEncryptionKeys ? 1 : 0));
        parcel.writeString(productTag);
        parcel.writeString(singleProductIdentifier);
        parcel.writeString(bundleProductIdentifier);
        parcel.writeStringArray(subscriptionProductIdentifiers);
        parcel.writeString(purchasesDescription);
        parcel.writeString(productName);
        parcel.writeString(name);
        parcel.writeString(largeCoverImageUrl);
        parcel.writeValue(largeCoverImageSize);
        parcel.writeString(description);
    }

    protected IssueOpenMeta(Parcel in) {
        // Reads start at the Parcel's current position in the order of writeToParcel, and the
        // class loader lets readValue resolve the stored Uri class.
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        hasEncryptionKeys = in.readByte() != 0;
        productTag = in.readString();
        singleProductIdentifier = in.readString();
        bundleProductIdentifier = in.readString();
        // Returns null when a null array was written, which keeps containsIapProducts consistent
        // after unparcelling.
        subscriptionProductIdentifiers = in.createStringArray();
        purchasesDescription = in.readString();
        productName = in.readString();
        name = in.readString();
        largeCoverImageUrl = in.readString();
        largeCoverImageSize = (IntSize) in.readValue(IntSize.class.getClassLoader());
        description = in.readString();
    }
}
