/*
 * Rectangular area model read from JSON as left, top, width and height and held as an Android
 * RectF with edges. The constructor turns size into right and bottom edges, and serialization
 * turns the edges back into width and height.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataArea extends BaseModel {
    /**
     * Package-private and null for instances made with the no-argument constructor; serialization
     * then omits all four keys and fails BaseModel's required-key check.
     */
    RectF mArea;

    public ContentDataArea() {
    }

    public ContentDataArea(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        float left = (float) dictionary.getDouble("left");
        float top = (float) dictionary.getDouble("top");
        float width = (float) dictionary.getDouble("width");
        float height = (float) dictionary.getDouble("height");
        // Size becomes edges: left 10, top 20, width 30, height 40 gives right 40 and bottom 60.
        this.mArea = new RectF(left, top, left + width, top + height);
    }

    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        if(this.mArea != null) {
            dictionary.put("left", this.mArea.left);
            dictionary.put("top", this.mArea.top);
            // width() and height() rebuild the sizes from the edges, so 40 − 10 writes back width
            // 30; values pass through float, so double inputs may lose precision.
            dictionary.put("width", this.mArea.width());
            dictionary.put("height", this.mArea.height());
        }

        return dictionary;
    }

    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("left");
        requiredKeys.add("top");
        requiredKeys.add("width");
        requiredKeys.add("height");
        return requiredKeys;
    }

    public String toString() {
        return "ContentDataArea@" + Integer.toHexString(this.hashCode()) + "{ area='" + this.mArea + '\'' + " }";
    }

    public RectF getArea() {
        return mArea;
    }

    public void setArea(RectF area) {
        mArea = area;
    }

}
