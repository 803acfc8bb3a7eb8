/*
 * Builds the HTML page for one article, to be shown in a web view. If the article carries complete
 * HTML, the CSS is put in front of it. Otherwise a page is assembled from the image, title,
 * summary, date and body. renderCss always emits the built-in viewport meta tag and stylesheet
 * first and then any feed CSS, so feed rules come later and win over rules of equal specificity.
 */
package fi.selbenix.maggio.library.news;

import android.text.TextUtils;

public class NewsArticleHtmlRenderer {
    public static String renderHtml(NewsArticle article, DateFormatter dateFormatter, String cssForFullHtmlContent) {
        // Only null is checked, so even an empty fullArticleHtml takes precedence over the body
        // fields. Here the CSS block, a meta tag plus a style element, goes straight in front of
        // the article markup with no head element around it.
        if (article.fullArticleHtml != null) {
            return renderCss(cssForFullHtmlContent) + article.fullArticleHtml;
        } else {
            String html = "<html><head>";
            html += renderCss(cssForFullHtmlContent);
            html += "</head>";
            html += renderBody(article, dateFormatter);
            html += "</html>";
            return html;
        }
    }

    private static String renderCss(String cssForFullHtmlContent) {
        // With no feed CSS, the result is the built-in block alone.
        String css = DEFAULT_ARTICLE_CSS;
        if (cssForFullHtmlContent != null) {
            css += cssForFullHtmlContent;
        }
        return css;
    }

    /**
     * Text fields go through TextUtils.htmlEncode, so characters such as < and & in titles show
     * literally. The image and summary come from getters that fall back to imageUrl and summary.
     */
    private static String renderBody(NewsArticle article, DateFormatter dateFormatter) {
        String html = "<body><div style=\"overflow-x: hidden;\">";
        if (article.getFullArticleImageUrl() != null) {
            html += "<img class=\"headerimage\" src=\"" + TextUtils.htmlEncode(article.getFullArticleImageUrl()) + "\"/>\n";
        }
        if (article.title != null) {
            html += "<h1>" + TextUtils.htmlEncode(article.title) + "</h1>\n";
        }
        if (article.getFullArticleSummary() != null) {
            html += "<h2>" + TextUtils.htmlEncode(article.getFullArticleSummary()) + "</h2>\n";
        }
        if (article.date != null) {
            // The date shows only the time when it falls on the current day, following
            // DateFormatter.
            html += "<div class=\"date\">" + dateFormatter.getFormattedDate(article.date) + "</div>\n";
        }
        // Ready-made body HTML is preferred and inserted as is. The plain body is encoded, so its
        // line breaks are not turned into tags and collapse under HTML whitespace rules.
        if (article.fullArticleBodyHtml != null) {
            html += "<body>" + article.fullArticleBodyHtml + "</body>";
        } else if (article.fullArticleBody != null) {
            html += "<body>" + TextUtils.htmlEncode(article.fullArticleBody) + "</body>";
        }

        html += "</div></body>";

        return html;
    }

    /**
     * The viewport tag fits the page to the device width and turns off user zoom. The img rules
     * cap images at the container width with auto height and center them. The body gets 10%
     * padding on each side.
     */
    private static final String DEFAULT_ARTICLE_CSS = "" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
            "<style media=\"screen\" type=\"text/css\">" +
            "h1 {" +
            "\tfont-family: -apple-system, Helvetica, Arial;" +
            "\tfont-weight: 300;" +
            "\tfont-size: 26px;" +
            "\tcolor: #454545;" +
            "\tline-height: 100%;" +
            "}" +
            "h2 {" +
            "\tfont-family: -apple-system, Helvetica, Arial;" +
            "\tfont-weight: 200;" +
            "\tfont-size: 18px;" +
            "\tcolor: #606060;" +
            "}" +
            "body {" +
            "\tfont-family: Georgia, Palatino Linotype, serif;" +
            "\tfont-size: 15px;" +
            "\tcolor: #555555;" +
            "\tmargin: 0;" +
            "\tline-height: 140%;" +
            "\toverflow-x: hidden;" +
            "   padding-left: 10%;" +
            "   padding-right: 10%;" +
            "   padding-top: 5%;" +
            "}" +
            "div {" +
            "\tmax-width: 100% !important;" +
            "}" +
            "img {" +
            "\tdisplay: block;" +
            "\tmax-width: 100% !important;" +
            "\theight:auto !important;" +
            "\tmargin-right: auto;" +
            "\tmargin-left: auto;" +
            "}" +
            "figcaption {" +
            "\ttext-align: center;" +
            "   font-style: italic;" +
            "\tfont-size: 13px;" +
            "   margin-top: 5;" +
            "\tmargin-bottom: 15px;" +
            "\tcolor: #505050;" +
            "}" +
            ".date {" +
            "\tfont-family: -apple-system, Helvetica, Arial;" +
            "   text-align: right;" +
            "   font-size: 13px;" +
            "   margin-bottom: 30px;" +
            "}" +
            ".headerimage {" +
            "   margin-bottom: 30px;" +
            "}" +
            "</style>";
}
