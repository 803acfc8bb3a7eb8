/*
 * Clickable area model: a ContentDataArea that also carries a target URL. The parent constructor
 * validates all five required keys and builds the rectangle, then the url text is parsed into a
 * java.net.URL. Serialization adds url to the parent's area keys when it is set.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataLink extends ContentDataArea {
    private URL mURL;

    public ContentDataLink() {
    }

    /**
     * The parent constructor validates all five keys, including url, before the rectangle is read;
     * a url that java.net.URL rejects is then rethrown as JSONParsingException.
     */
    public ContentDataLink(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);

        try {
            this.mURL = new URL(dictionary.getString("url"));
        } catch (MalformedURLException e) {
            throw new JSONParsingException("Invalid URL", e);
        }
    }

    public URL getURL() {
        return mURL;
    }

    public void setURL(URL URL) {
        mURL = URL;
    }

    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        // A null URL leaves the key out, and the required-key check in jsonRepresentation then
        // fails.
        if (this.mURL != null) {
            dictionary.put("url", this.mURL.toString());
        }

        return dictionary;
    }

    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("url");
        return requiredKeys;
    }

    public String toString() {
        return "ContentDataLink@" + Integer.toHexString(this.hashCode()) + "{ url='" + this.mURL + '\'' + ", area='" + this.getArea() + '\'' + " }";
    }
}
