/*
 * Describes one HTTP request to send for an analytics event. It is filled by Gson, with the
 * snake_case JSON keys mapped through @SerializedName.
 */
package fi.selbenix.maggio.library.event;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class HttpAnalyticsEvent {

    @SerializedName("body_parameters") public HashMap<String, String> bodyParameters;
    public String method;
    public String url;
    @SerializedName("body_url_encoding") public String bodyUrlEncoding;
    public String body;
    public HashMap<String, String> headers;

    /**
     * Encoding is on unless the value is exactly "none", so a missing body_url_encoding (null)
     * still leads to URL-encoding.
     */
    public boolean isBodyUrlEncoded() {
        return !"none".equals(bodyUrlEncoding);
    }

    @Override
    public String toString() {
        return "HttpAnalyticsEvent{" +
                "bodyParameters=" + bodyParameters +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", bodyUrlEncoding='" + bodyUrlEncoding + '\'' +
                ", headers=" + headers +
                '}';
    }
}
