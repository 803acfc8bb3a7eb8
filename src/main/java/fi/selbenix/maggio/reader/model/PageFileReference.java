/*
 * Describes one page file: the format of its main file and the paths of that file and its
 * companion files. In JSON the type is stored as an integer code and every path key is optional,
 * written only when non-null. typeFromFileExtension maps an extension string to a type, and
 * getAuxiliaryFilePaths collects whichever companion paths are set.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a reference to a file that contains the page content.
 */
@SuppressWarnings("unused")
public class PageFileReference extends BaseModel {

    /** Type of the page file. */
    public enum PageFileReferenceType {
        UNKNOWN,
        PNG,
        JPEG,
        MP4_TEXT,
        MP4_LORES,
        WEBP;

        /**
         * Codes 1 to 5 map to the named formats and any other value, e.g. 0 or 7, gives UNKNOWN.
         * toInt reverses this, sending UNKNOWN to 0, so every type survives a round trip.
         */
        public static PageFileReferenceType fromInt(int integer) {
            return integer == 1 ? PNG
                    : integer == 2 ? JPEG
                    : integer == 3 ? MP4_TEXT
                    : integer == 4 ? MP4_LORES
                    : integer == 5 ? WEBP : UNKNOWN;
        }

        public final int toInt() {
            return this == PNG ? 1
                    : this == JPEG ? 2
                    : this == MP4_TEXT ? 3
                    : this == MP4_LORES ? 4
                    : this == WEBP ? 5
                    : 0;
        }

        /**
         * Both MP4 types give "mp4", so the extension alone cannot tell them apart; UNKNOWN gives
         * the marker "<unknown>".
         */
        public final String getFileExtension() {
            return this == PNG ? "png"
                    : this == JPEG ? "jpeg"
                    : this == MP4_TEXT ? "mp4"
                    : this == MP4_LORES ? "mp4"
                    : this == WEBP ? "webp"
                    : "<unknown>";
        }
    }

    private PageFileReferenceType mType;
    private String mFilePath;
    private String mVideometaPath;
    private String mBitmapStorePath;
    private String mTextStorePath;
    private String mMdfPath;
    private String mContentDataPath;


    //** Encoding / Decoding **

    /**
     * Basic no-arguments constructor.
     */
    public PageFileReference() {
        super();
        // Starting at UNKNOWN keeps jsonRepresentationInternal working on a fresh object, since it
        // calls toInt on the type.
        mType = PageFileReferenceType.UNKNOWN;
    }

    /**
     * JSON deserializer
     * @param dictionary A dictionary to initialize the model object from. Keys correspond to class property names.
     * @throws JSONException Thrown in case of malformed json data / json data lacking required keys.
     */
    public PageFileReference(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        // "type" is required and getInt throws when it is absent; unrecognised codes become
        // UNKNOWN rather than failing.
        mType = PageFileReferenceType.fromInt(dictionary.getInt("type"));

        if (dictionary.has("filePath")) {
            mFilePath = dictionary.getString("filePath");
        }
        if (dictionary.has("videometaPath")) {
            mVideometaPath = dictionary.getString("videometaPath");
        }
        if (dictionary.has("bitmapStorePath")) {
            mBitmapStorePath = dictionary.getString("bitmapStorePath");
        }
        if (dictionary.has("textStorePath")) {
            mTextStorePath = dictionary.getString("textStorePath");
        }
        if (dictionary.has("mdfPath")) {
            mMdfPath = dictionary.getString("mdfPath");
        }
        if (dictionary.has("contentDataPath")) {
            mContentDataPath = dictionary.getString("contentDataPath");
        }
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        // The type must be non-null here, so setType(null) would make serialization throw.
        dictionary.put("type", mType.toInt());

        if (mFilePath != null) {
            dictionary.put("filePath", mFilePath);
        }
        if (mVideometaPath != null) {
            dictionary.put("videometaPath", mVideometaPath);
        }
        if (mBitmapStorePath != null) {
            dictionary.put("bitmapStorePath", mBitmapStorePath);
        }
        if (mTextStorePath != null) {
            dictionary.put("textStorePath", mTextStorePath);
        }
        if (mMdfPath != null) {
            dictionary.put("mdfPath", mMdfPath);
        }
        if (mContentDataPath != null) {
            dictionary.put("contentDataPath", mContentDataPath);
        }

        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("type");
        return requiredKeys;
    }

    //** Public API

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public static PageFileReferenceType typeFromFileExtension(String extension) {
        // Lower-casing with Locale.US makes "JPG" match "jpg" whatever the device locale. The
        // input must be non-null and have no leading dot (".png" gives UNKNOWN), and no extension
        // ever maps to an MP4 type.
        extension = extension.toLowerCase(Locale.US);
        return extension.equals("webp") ? PageFileReferenceType.WEBP :
                extension.equals("png") ? PageFileReferenceType.PNG : (extension.equals("jpg") || extension.equals("jpeg") ?
                        PageFileReferenceType.JPEG : PageFileReferenceType.UNKNOWN);
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    /**
     * Returns a new list on each call, in the order videometa, bitmap store, text store, mdf,
     * leaving out null paths; it is empty when none is set. The main file path and the content
     * data path are never included.
     */
    public ArrayList<String> getAuxiliaryFilePaths() {
        ArrayList<String> auxiliaryFilePaths = new ArrayList<>();

        if (mVideometaPath != null) {
            auxiliaryFilePaths.add(mVideometaPath);
        }
        if (mBitmapStorePath != null) {
            auxiliaryFilePaths.add(mBitmapStorePath);
        }
        if (mTextStorePath != null) {
            auxiliaryFilePaths.add(mTextStorePath);
        }
        if (mMdfPath != null) {
            auxiliaryFilePaths.add(mMdfPath);
        }
        return auxiliaryFilePaths;
    }

    public String getVideometaPath() {
        return mVideometaPath;
    }

    public void setVideometaPath(String videometaPath) {
        mVideometaPath = videometaPath;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }
}
