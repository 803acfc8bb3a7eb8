/*
 * Per-feed display settings that Gson reads from the feed JSON and Android passes between
 * components as a Parcelable. The Parcel constructor must read the fields in the same order that
 * writeToParcel writes them.
 */
package fi.selbenix.maggio.library.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class FeedConfiguration implements Parcelable {
    /**
     * Extra CSS that the renderer appends after its built-in stylesheet. It may be null.
     */
    @SerializedName("css_for_full_html_content")
    public String cssForFullHtmlContent;

    @SerializedName("crop_images_to_fill")
    public boolean cropImagesToFill;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cssForFullHtmlContent);
        // Parcel has no boolean method before API 29, so the flag is written as the byte 1 or 0.
        dest.writeByte((byte) (cropImagesToFill ? 1 : 0));

    }

    /**
     * Reads the fields in the order writeToParcel wrote them. Any nonzero byte becomes true.
     */
    protected FeedConfiguration(Parcel in) {
        cssForFullHtmlContent = in.readString();
        cropImagesToFill = in.readByte() != 0;
    }

    public static final Creator<FeedConfiguration> CREATOR = new Creator<FeedConfiguration>() {
        @Override
        public FeedConfiguration createFromParcel(Parcel in) {
            return new FeedConfiguration(in);
        }

        @Override
        public FeedConfiguration[] newArray(int size) {
            return new FeedConfiguration[size];
        }
    };
}
