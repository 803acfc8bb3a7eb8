/*
 * HTML overlay model that names a directory relative to an issue's base path and gives the
 * overlay's intrinsic size. The path is kept as given in the JSON, and getIndexHtmlPathUrl
 * resolves it against the page's issue, pointing to that directory's index.html as a file URI.
 */
package fi.selbenix.maggio.reader.model;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlOverlay extends BaseModel {

    public static final String INDEX_FILENAME = "index.html";

    private String mFilePath;
    private Size mIntrinsicSize;

    public HtmlOverlay() {
    }

    public HtmlOverlay(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
        super(jsonDictionary);
        mFilePath = jsonDictionary.getString("filePath");
        // intrinsicSize is parsed as a nested Size model and goes through its own validation.
        mIntrinsicSize = new Size(jsonDictionary.getJSONObject("intrinsicSize"));
    }

    public Size getIntrinsicSize() {
        return mIntrinsicSize;
    }

    public void setIntrinsicSize(Size intrinsicSize) {
        mIntrinsicSize = intrinsicSize;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Joins the issue base path, filePath and index.html and returns a file URI string; for
     * example base /data/issue with filePath ovl gives file:/data/issue/ovl/index.html. The page
     * must already belong to an issue.
     */
    public String getIndexHtmlPathUrl(Page page) {
        File overlayDirectory = new File(page.getIssue().getIssueBasePath().getAbsolutePath(), getFilePath());
        File indexFile = new File(overlayDirectory, INDEX_FILENAME);
        return indexFile.toURI().toString();
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject jsonDictionary = super.jsonRepresentationInternal();
        if (mFilePath != null) {
            jsonDictionary.put("filePath", mFilePath);
        }
        // mIntrinsicSize must be set before serializing, because its own jsonRepresentation is
        // called without a null check.
        jsonDictionary.put("intrinsicSize", mIntrinsicSize.jsonRepresentation());
        return jsonDictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredJSONKeys = super.requiredJSONKeys();
        requiredJSONKeys.add("filePath");
        requiredJSONKeys.add("intrinsicSize");
        return requiredJSONKeys;
    }

    /**
     * True only when a size is present and both its width and height are above zero, so a size of
     * 0 × 100 counts as none.
     */
    public boolean hasIntrinsicSize() {
        return null != mIntrinsicSize && mIntrinsicSize.width > 0.0f && mIntrinsicSize.height > 0.0f;
    }
}
