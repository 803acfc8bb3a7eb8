/*
 * Holds one thumbnail image as a file reference plus its size, read from and written to JSON
 * through the BaseModel hooks.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnail extends BaseModel {
	private PageFileReference mFileReference;
	private Size mSize;

	public Thumbnail() {
	}

	public Thumbnail(JSONObject dictionary) throws JSONParsingException, JSONException {
		super(dictionary);
		// Both keys are mandatory here: getJSONObject throws JSONException if either is missing.
		mFileReference = new PageFileReference(dictionary.getJSONObject("fileReference"));
		mSize = new Size(dictionary.getJSONObject("size"));
	}

	@Override
	protected JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject dictionary = super.jsonRepresentationInternal();
		// Null fields are left out, so a Thumbnail built with the no-argument constructor
		// serializes without them and cannot be read back by the JSON constructor.
		if (mFileReference != null) {
			dictionary.put("fileReference", mFileReference.jsonRepresentation());
		}
		if (mSize != null) {
			dictionary.put("size", mSize.jsonRepresentation());
		}
		return dictionary;
	}

	@Override
	protected ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("fileReference");
		requiredKeys.add("size");
		return requiredKeys;
	}

	@Override
	public String toString() {
		return "Thumbnail@" + Integer.toHexString(hashCode())
				+ "{ path='" + ((mFileReference != null) ? mFileReference.getFilePath() : null) + "'"
				+ ", size=" + mSize + " }";
	}

	public PageFileReference getFileReference() {
		return mFileReference;
	}

	public void setFileReference(PageFileReference fileReference) {
		mFileReference = fileReference;
	}

	/**
	 * A missing size throws instead of returning null.
	 */
	public Size getSize() {
		if (mSize == null) {
			throw new IllegalStateException("Size is null");
		}
		return mSize;
	}

	public void setSize(Size size) {
		mSize = size;
	}
}
