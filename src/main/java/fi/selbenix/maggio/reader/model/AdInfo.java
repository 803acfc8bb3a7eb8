/*
 * Ad package descriptor that is parsed from and written back to JSON through BaseModel's
 * validation. The base constructor first checks that identifier, packageURL and byteSize are
 * present, then this constructor reads them and turns the URL text into a URL. When serializing,
 * null fields are left out, but byteSize is always written.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends BaseModel {
    private String mIdentifier;
    private URL mPackageURL;
    private long mByteSize;

    public String getIdentifier() {
        return this.mIdentifier;
    }

    public void setIdentifier(String mIdentifier) {
        this.mIdentifier = mIdentifier;
    }

    public URL getPackageURL() {
        return this.mPackageURL;
    }

    public void setPackageURL(URL mPackageURL) {
        this.mPackageURL = mPackageURL;
    }

    public long getByteSize() {
        return this.mByteSize;
    }

    public void setByteSize(long mByteSize) {
        this.mByteSize = mByteSize;
    }

    public AdInfo() {
    }

    /**
     * The super call validates the required keys before any field is read. A packageURL that
     * java.net.URL rejects is rethrown as JSONParsingException.
     */
    public AdInfo(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        this.mIdentifier = dictionary.getString("identifier");
        try {
            this.mPackageURL = new URL(dictionary.getString("packageURL"));
        } catch (MalformedURLException e) {
            throw new JSONParsingException("Malformed URL", e);
        }
        this.mByteSize = dictionary.getLong("byteSize");
    }

    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        if(this.mIdentifier != null) {
            dictionary.put("identifier", this.mIdentifier);
        }

        if(this.mPackageURL != null) {
            dictionary.put("packageURL", this.mPackageURL.toString());
        }

        // Written even when it is zero, because a primitive long has no unset state.
        dictionary.put("byteSize", this.mByteSize);
        return dictionary;
    }

    /**
     * Extends the parent's list; the base constructor calls this before this class's fields are
     * set, so it must not depend on them.
     */
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("identifier");
        requiredKeys.add("packageURL");
        requiredKeys.add("byteSize");
        return requiredKeys;
    }

    public String toString() {
        // super.hashCode() here is the hash that BaseModel inherits, so the tag identifies the
        // instance rather than its contents.
        return "AdInfo@" + Integer.toHexString(super.hashCode()) + "{ identifier='" + this.mIdentifier + '\'' + ", url='" + this.mPackageURL + '\'' + ", size=" + this.mByteSize + " }";
    }
}
