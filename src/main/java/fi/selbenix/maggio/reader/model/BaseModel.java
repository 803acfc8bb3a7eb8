/*
 * Base for JSON-backed models, built in two phases. The JSON constructor validates the dictionary
 * against requiredJSONKeys() and keeps it; a later call to awakeFromJSONRepresentation() passes it
 * to the subclass hook, which can resolve links to other objects, and then drops it. Subclasses
 * add their keys, serialized fields and awake logic by extending the super versions of
 * requiredJSONKeys, jsonRepresentationInternal and the awake hook. jsonRepresentation() checks the
 * built object against the same key list before returning it.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {
    /**
     * Held only between construction and the awake call; null afterwards and for models built with
     * the no-argument constructor.
     */
    private JSONObject mSourceJSONRepresentation;

    public BaseModel() {
    }

    /**
     * requiredJSONKeys() and toString() run here before subclass fields are set, so overrides must
     * not rely on instance state; the error message therefore shows a toString with unset fields.
     */
    public BaseModel(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
        if(!this.isValidJSON(jsonDictionary)) {
            throw new JSONParsingException("Invalid JSON dictionary for " + this + ": \'" + jsonDictionary + "\'");
        } else {
            this.mSourceJSONRepresentation = jsonDictionary;
        }
    }

    /**
     * A null array gives an empty list, and elements that are not JSON objects are skipped after
     * their stack trace is printed, so the result can be shorter than the input.
     */
    public static ArrayList<JSONObject> jsonObjectArray(JSONArray jsonArray) {
        ArrayList<JSONObject> result = new ArrayList<>();
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    result.add(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        return result;
    }

    protected ArrayList<String> requiredJSONKeys() {
        return new ArrayList<String>();
    }

    /**
     * Returns true or throws: with org.json, get on a missing key throws JSONException, which is
     * rethrown as JSONParsingException naming the key.
     */
    protected boolean isValidJSON(JSONObject jsonDictionary) throws JSONParsingException {
        for (String key : this.requiredJSONKeys()) {
            try {
                if (jsonDictionary.get(key) == null) {
                    throw new JSONParsingException("Invalid JSON for " + this + ": \'" + jsonDictionary + "\' is missing key \'" + key + "\'");
                }
            } catch (JSONException e) {
                throw new JSONParsingException("Invalid JSON for " + this + ": \'" + jsonDictionary + "\' is missing key \'" + key + "\'", e);
            }
        }

        return true;
    }

    /**
     * Serializes and then checks the result against the required keys, so a model with a required
     * field still null fails here with JSONException instead of giving incomplete JSON.
     */
    public final JSONObject jsonRepresentation() throws JSONException {
        JSONObject json = this.jsonRepresentationInternal();
        try {
            if (this.isValidJSON(json)) {
                return json;
            } else {
                Log.warn("Invalid JSON for \'" + this + "\'" + ", json: \'" + json + "\'. Required keys \'" + this.requiredJSONKeys() + "\'.");
                throw new JSONException("Invalid internal JSON representation");
            }
        } catch (JSONParsingException e) {
            Log.warn("Invalid JSON for \'" + this + "\'" + ", json: \'" + json + "\'. Required keys \'" + this.requiredJSONKeys() + "\'.", e);
            throw new JSONException("Invalid internal JSON representation");
        }
    }

    protected JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }

    protected void awakeFromJSONRepresentation(JSONObject jsonDictionary) {
    }

    /**
     * Meant to be called once: the stored source is cleared afterwards, so a second call passes
     * null to the hook.
     */
    public final void awakeFromJSONRepresentation() {
        this.awakeFromJSONRepresentation(this.mSourceJSONRepresentation);
        this.mSourceJSONRepresentation = null;
    }
}
