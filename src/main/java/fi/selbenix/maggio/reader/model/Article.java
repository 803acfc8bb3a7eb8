/*
 * Article model that links an Issue to its Pages and round-trips through JSON in two phases. The
 * constructor validates and reads the scalar fields from the dictionary, but pages are only
 * resolved later by awakeFromJSONRepresentation, which looks up each stored page index in the
 * owning issue's page list and sets each page's back-reference to this article. Serializing writes
 * the pages back as a list of their indexes in the issue, the same form the awake step reads. The
 * spread layout mode is stored as an integer code through SpreadLayoutMode.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends BaseModel {

    /**
     * Integer codes 1, 2 and 3 map to DEFAULT, FIRST_PAGE_ON_LEFT and FIRST_PAGE_ON_RIGHT; INVALID
     * stands for any other code.
     */
    public enum SpreadLayoutMode {
        INVALID,
        DEFAULT,
        FIRST_PAGE_ON_LEFT,
        FIRST_PAGE_ON_RIGHT,
        ;

        /**
         * Any code other than 1 to 3 becomes INVALID, so fromInt(7) gives INVALID, and its toInt()
         * then gives 0, not 7.
         */
        public static SpreadLayoutMode fromInt(int value) {

            SpreadLayoutMode mode = INVALID;
            if (value == 1) {
                mode = DEFAULT;
            }
            else if (value == 2) {
                mode = FIRST_PAGE_ON_LEFT;
            }
            else if (value == 3) {
                mode = FIRST_PAGE_ON_RIGHT;
            }

            return mode;
        }

        /**
         * INVALID is the only value that gives 0, the reverse of fromInt's fallback.
         */
        public final int toInt() {
            int value = 0;

            if (this == DEFAULT) {
                value = 1;
            }
            else if (this == FIRST_PAGE_ON_LEFT) {
                value = 2;
            }
            else if (this == FIRST_PAGE_ON_RIGHT) {
                value = 3;
            }

            return value;
        }
    }

    private Issue mIssue;
    private String mID;
    private String mGuid;
    private String mTitle;
    private String mAuthor;
    private String mKicker;
    private String mShortDescription;
    private int mIndexInIssue;
    private boolean mShowInTOC;
    /**
     * Stays null when the source JSON has no spreadLayoutMode key, and is then left out on
     * serialization.
     */
    private SpreadLayoutMode mSpreadLayoutMode;
    /**
     * Null after JSON construction until awakeFromJSONRepresentation or setPages runs.
     */
    private ArrayList<Page> mPages;

    public Article() {
    }

    /**
     * Only pageIndexes is checked by the base validation; indexInIssue, id and showInTOC are still
     * required, because getInt, getString and getBoolean throw JSONException when they are
     * missing. Pages are not resolved here.
     */
    public Article(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
        super(jsonDictionary);
        mIndexInIssue = jsonDictionary.getInt("indexInIssue");
        mID = jsonDictionary.getString("id");
        if (jsonDictionary.has("guid")) {
            mGuid = jsonDictionary.getString("guid");
        }
        if (jsonDictionary.has("title")) {
            mTitle = jsonDictionary.getString("title");
        }
        if (jsonDictionary.has("author")) {
            mAuthor = jsonDictionary.getString("author");
        }
        if (jsonDictionary.has("kicker")) {
            mKicker = jsonDictionary.getString("kicker");
        }
        if (jsonDictionary.has("shortDescription")) {
            mShortDescription = jsonDictionary.getString("shortDescription");
        }
        mShowInTOC = jsonDictionary.getBoolean("showInTOC");
        if (jsonDictionary.has("spreadLayoutMode")) {
            // An unknown code is kept as INVALID rather than rejected.
            mSpreadLayoutMode = SpreadLayoutMode.fromInt(jsonDictionary.getInt("spreadLayoutMode"));
        }
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject jsonDictionary = super.jsonRepresentationInternal();

        if (mID != null) {
            jsonDictionary.put("id", mID);
        }
        jsonDictionary.put("indexInIssue", mIndexInIssue);
        if (mGuid != null) {
            jsonDictionary.put("guid", mGuid);
        }
        if (mTitle != null) {
            jsonDictionary.put("title", mTitle);
        }
        if (mAuthor != null) {
            jsonDictionary.put("author", mAuthor);
        }
        if (mKicker != null) {
            jsonDictionary.put("kicker", mKicker);
        }
        if (mShortDescription != null) {
            jsonDictionary.put("shortDescription", mShortDescription);
        }
        jsonDictionary.put("showInTOC", mShowInTOC);
        if (mSpreadLayoutMode != null) {
            jsonDictionary.put("spreadLayoutMode", mSpreadLayoutMode.toInt());
        }

        JSONArray pageIndexes = new JSONArray();
        // mPages must be set first, through awakeFromJSONRepresentation or setPages; each page
        // contributes its index in the issue, which awakeFromJSONRepresentation later uses to look
        // it up again.
        for (Page page : mPages) {
            pageIndexes.put(page.getIndexInIssue());
        }
        jsonDictionary.put("pageIndexes", pageIndexes);

        return jsonDictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredJSONKeys = super.requiredJSONKeys();
        requiredJSONKeys.add("pageIndexes");
        return requiredJSONKeys;
    }

    @Override
    protected void awakeFromJSONRepresentation(JSONObject jsonDictionary) {
        super.awakeFromJSONRepresentation(jsonDictionary);
        Issue issue = this.getIssue();
        if(issue == null) {
            throw new IllegalStateException("Issue is null");
        } else {
            try {
                ArrayList<Page> pages = new ArrayList<>();
                JSONArray pageIndexes = jsonDictionary.getJSONArray("pageIndexes");

                for(int i = 0; i < pageIndexes.length(); ++i) {
                    int pageIndex = pageIndexes.getInt(i);
                    Page page = issue.getPages().get(pageIndex);
                    page.setArticle(this);
                    pages.add(page);
                }

                // The list is assigned only after every index has resolved, so a bad array leaves
                // mPages as it was.
                this.mPages = pages;
            } catch (JSONException e) {
                // A missing or non-integer pageIndexes is rethrown unchecked, because the awake
                // hook declares no checked exceptions.
                throw new IllegalArgumentException("Invalid pageIndexes", e);
            }
        }
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        mID = ID;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public String getKicker() {
        return mKicker;
    }

    public void setKicker(String kicker) {
        mKicker = kicker;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public void setShortDescription(String shortDescription) {
        mShortDescription = shortDescription;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public boolean isShownInTOC() {
        return mShowInTOC;
    }

    public void setShowInTOC(boolean showInTOC) {
        mShowInTOC = showInTOC;
    }

    public SpreadLayoutMode getSpreadLayoutMode() {
        return mSpreadLayoutMode;
    }

    public void setSpreadLayoutMode(SpreadLayoutMode spreadLayoutMode) {
        mSpreadLayoutMode = spreadLayoutMode;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    /**
     * Also makes this article the owner of every page given; the list must not be null.
     */
    public void setPages(ArrayList<Page> pages) {
        mPages = pages;
        for (Page page : mPages) {
            page.setArticle(this);
        }
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }
}
