/*
 * Holds one feed article as Gson parses it, with several optional variants of summary, image and
 * body, and makes it Parcelable so articles can travel in intents. Each getter picks a variant
 * with a fallback: headline and full-article views prefer their own summary or image and fall back
 * to summary or imageUrl. shouldBeLoadedFromLink reports when no body content is present and the
 * page must come from the link.
 */
package fi.selbenix.maggio.library.news;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

@SuppressWarnings("unused")
public class NewsArticle implements Parcelable {
    /**
     * When the feed is parsed through NewsFeedDownloader, this is filled by the registered
     * DateTypeDeserializer. It may be null.
     */
    public Date date;
    public String link;
    @SerializedName("image_url")
    public String imageUrl;
    @SerializedName("headline_summary")
    public String headlineSummary;
    public String summary;
    @SerializedName("headline_image_url")
    public String headlineImageUrl;
    public boolean important;
    public String title;
    @SerializedName("full_article_body")
    public String fullArticleBody;
    @SerializedName("full_article_summary")
    public String fullArticleSummary;
    @SerializedName("full_article_body_html")
    public String fullArticleBodyHtml;
    @SerializedName("full_article_html")
    public String fullArticleHtml;
    @SerializedName("full_article_image_url")
    public String fullArticleImageUrl;

    public NewsArticle() {
    }

    /**
     * Uses the headline image with its fallback to imageUrl. For example, "img.jpg" with width 320
     * gives "img.jpg?width=320". Returns null when neither image URL is set.
     */
    public String getThumbnailUrl(int width) {
        String baseUrl = getHeadlineImageUrl();
        return baseUrl == null ? null : baseUrl + "?width=" + width;
    }

    public String getHeadlineSummary() {
        return headlineSummary != null ? headlineSummary : summary;
    }

    public String getFullArticleSummary() {
        return fullArticleSummary != null ? fullArticleSummary : summary;
    }

    public String getHeadlineImageUrl() {
        return headlineImageUrl != null ? headlineImageUrl : imageUrl;
    }

    public String getFullArticleImageUrl() {
        return fullArticleImageUrl != null ? fullArticleImageUrl : imageUrl;
    }

    /**
     * True only when all three body fields are null or empty and a link exists. An empty string
     * counts as missing here, while the renderer checks only for null.
     */
    public boolean shouldBeLoadedFromLink() {
        return TextUtils.isEmpty(fullArticleBody) &&
                TextUtils.isEmpty(fullArticleBodyHtml) &&
                TextUtils.isEmpty(fullArticleHtml) &&
                link != null;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // -1 stands for a null date and is turned back into null on read.
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeString(fullArticleBody);
        dest.writeString(fullArticleBodyHtml);
        dest.writeString(fullArticleHtml);
        dest.writeString(fullArticleImageUrl);
        dest.writeString(fullArticleSummary);
        dest.writeString(headlineImageUrl);
        dest.writeString(headlineSummary);
        dest.writeString(imageUrl);
        dest.writeByte((byte) (important ? 1 : 0));
        dest.writeString(link);
        dest.writeString(summary);
        dest.writeString(title);

    }

    /**
     * Must read every field in exactly the order writeToParcel writes them, or each later field
     * would receive the wrong value.
     */
    protected NewsArticle(Parcel in) {
        long tmpDate = in.readLong();
        date = tmpDate != -1 ? new Date(tmpDate) : null;
        fullArticleBody = in.readString();
        fullArticleBodyHtml = in.readString();
        fullArticleHtml = in.readString();
        fullArticleImageUrl = in.readString();
        fullArticleSummary = in.readString();
        headlineImageUrl = in.readString();
        headlineSummary = in.readString();
        imageUrl = in.readString();
        important = in.readByte() != 0;
        link = in.readString();
        summary = in.readString();
        title = in.readString();
    }

    public static final Creator<NewsArticle> CREATOR = new Creator<NewsArticle>() {
        @Override
        public NewsArticle createFromParcel(Parcel in) {
            return new NewsArticle(in);
        }

        @Override
        public NewsArticle[] newArray(int size) {
            return new NewsArticle[size];
        }
    };
}
