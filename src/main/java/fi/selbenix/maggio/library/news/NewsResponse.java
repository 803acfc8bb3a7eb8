/*
 * Holds a feed's articles and configuration, and is Parcelable so that a whole response can be
 * sent as an Intent extra.
 */
package fi.selbenix.maggio.library.news;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * News response data object.
 */
public class NewsResponse implements Parcelable {

    /**
     * Array containing the articles.
     */
    public NewsArticle[] articles;

    /**
     * Provides further information about the configuration.
     */
    public FeedConfiguration configuration;

    /**
     * Default Constructor.
     */
    public NewsResponse() {

    }

    protected NewsResponse(Parcel in) {
        // Must read in the order writeToParcel writes: articles, then configuration.
        Parcelable[] tmpArticles = in.readParcelableArray(NewsArticle.class.getClassLoader());
        if (tmpArticles != null) {
            // The array comes back as Parcelable[], so it is copied into a NewsArticle[]; a null
            // array stays null.
            articles = Arrays.copyOf(tmpArticles, tmpArticles.length, NewsArticle[].class);
        }
        configuration = (FeedConfiguration) in.readValue(FeedConfiguration.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(articles, flags);
        dest.writeValue(configuration);
    }

    /**
     * Android looks up this field by the name CREATOR when unparcelling.
     */
    public static final Parcelable.Creator<NewsResponse> CREATOR = new Parcelable.Creator<NewsResponse>() {

        @Override
        public final NewsResponse createFromParcel(Parcel in) {
            return new NewsResponse(in);
        }

        @Override
        public final NewsResponse[] newArray(int newSize) {
            return new NewsResponse[newSize];
        }
    };
}
