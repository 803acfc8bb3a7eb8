/*
 * Gson-mapped description of a single tab: its name, product tag, main and secondary product tag
 * lists, news feed settings and a content URL. equals and hashCode compare every field by value,
 * and arrays by content. Two configurations parsed from the same JSON are therefore equal and can
 * serve as keys in hash-based collections.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class TabConfiguration
{
    @SerializedName("main_product_tags")
    public String[] mainProductTags;

    public String name;

    @SerializedName("secondary_product_tags")
    public String[] secondaryProductTags;

    @SerializedName("product_tag")
    public String productTag;

    @Override
    public String toString()
    {
        return "TabConfiguration{" +
                "mainProductTags=" + Arrays.toString(mainProductTags) +
                ", name='" + name + '\'' +
                ", secondaryProductTags=" + Arrays.toString(secondaryProductTags) +
                ", productTag='" + productTag + '\'' +
                ", newsFeedConfig=" + newsFeedConfig +
                ", contentUrl='" + contentUrl + '\'' +
                '}';
    }

    /**
     * News feed settings of a tab: a feed URL and an integer flag that turns off the large style
     * for the first article.
     */
    public static class NewsFeedConfig
    {
        @SerializedName("disable_big_style_for_first_article")
        public int disableBigStyleForFirstArticle;
        public String url;

        /**
         * Any value other than 0 disables the style, so 1 or -1 both give false. A missing JSON
         * key leaves the default 0 and so gives true.
         */
        public boolean isBigStyleEnabledForFirstArticle() {
            return disableBigStyleForFirstArticle == 0;
        }

        @Override
        public String toString()
        {
            return "NewsFeedConfig{" +
                    "disableBigStyleForFirstArticle=" + disableBigStyleForFirstArticle +
                    ", url='" + url + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            NewsFeedConfig that = (NewsFeedConfig)o;

            // The url part is true when both urls are null or both are equal strings.
            return disableBigStyleForFirstArticle == that.disableBigStyleForFirstArticle
                && !(url != null ? !url.equals(that.url) : that.url != null);

        }

        @Override
        public int hashCode()
        {
            // Starts from the flag and folds in the url hash with the factor 31. For example, flag
            // 1 and a null url give 31.
            int result = disableBigStyleForFirstArticle;
            result = 31 * result + (url != null ? url.hashCode() : 0);
            return result;
        }

    }
    @SerializedName("news_feed_config")
    public NewsFeedConfig newsFeedConfig;

    @SerializedName("url_content")
    public String contentUrl;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        TabConfiguration that = (TabConfiguration)o;

        // Arrays.equals compares element by element, so two separately parsed tag arrays with the
        // same contents count as equal. Two null arrays are equal too.
        if (!Arrays.equals(mainProductTags, that.mainProductTags))
        {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null)
        {
            return false;
        }
        if (!Arrays.equals(secondaryProductTags, that.secondaryProductTags))
        {
            return false;
        }
        if (productTag != null ? !productTag.equals(that.productTag) : that.productTag != null)
        {
            return false;
        }
        if (newsFeedConfig != null ? !newsFeedConfig.equals(that.newsFeedConfig) : that.newsFeedConfig != null)
        {
            return false;
        }
        return !(contentUrl != null ? !contentUrl.equals(that.contentUrl) : that.contentUrl != null);

    }

    @Override
    public int hashCode()
    {
        // Arrays.hashCode hashes by content, which keeps it consistent with the Arrays.equals
        // checks. A null array hashes to 0.
        int result = Arrays.hashCode(mainProductTags);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(secondaryProductTags);
        result = 31 * result + (productTag != null ? productTag.hashCode() : 0);
        result = 31 * result + (newsFeedConfig != null ? newsFeedConfig.hashCode() : 0);
        result = 31 * result + (contentUrl != null ? contentUrl.hashCode() : 0);
        return result;
    }
}
