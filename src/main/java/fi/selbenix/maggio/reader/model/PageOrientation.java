/*
 * Models one orientation of a page: its file reference, its sizes, its thumbnails, HTML overlays
 * and links, and two flags telling whether the large image and the thumbnails have been processed.
 * The JSON constructor reads the required keys and any optional lists that are present, and
 * jsonRepresentationInternal writes them back under the same key names, so an instance can be
 * persisted and restored. Listeners are held weakly in a list that is created on the first add and
 * dropped when the last one is removed. Flipping either processed flag from false to true posts a
 * notification to every live listener on the main thread.
 */
package fi.selbenix.maggio.reader.model;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.richiekit.Assertions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class corresponding to a page identified by page number and orientation within an issue.
 *
 * As a {@link BaseModel}, a {@link PageOrientation} can be initialized from, and persisted to, a
 * JSON dictionary.
 *
 * For notifying the user interface about page data availability, a simple listener interface is
 * provided that can be implemented when interested in thumbs or image data becoming available.
 */
public class PageOrientation extends BaseModel {

    /**
     * Owning page, which is neither read from nor written to JSON, so it has to be set with
     * setPage after loading; toString dereferences it.
     */
    private Page mPage;

    public Page getPage() {
        return mPage;
    }

    public void setPage(final Page page) {
        mPage = page;
    }

    public PageOrientation() {}

    /**
     * Throws JSONException when any of the five required keys is missing or has the wrong type.
     * The three list keys and originalPageSize are optional, and their fields stay null when the
     * key is absent.
     */
    public PageOrientation(final JSONObject dictionary)
            throws JSONParsingException, JSONException {
        super(dictionary);

        mOrientation = Issue.Orientation.fromInt(dictionary.getInt("orientation"));
        mPageFileReference = new PageFileReference(dictionary.getJSONObject("pageFileReference"));
        mPageSize = new Size(dictionary.getJSONObject("pageSize"));
        mLargeImageProcessed = dictionary.getBoolean("largeImageProcessed");
        mThumbnailsProcessed = dictionary.getBoolean("thumbnailsProcessed");

        if (dictionary.has("originalPageSize")) {
            mOriginalPageSize = new Size(dictionary.getJSONObject("originalPageSize"));
        }

        if (dictionary.has("thumbnails")) {
            final ArrayList<Thumbnail> thumbnails = new ArrayList<>();

            // Each array element is turned into a Thumbnail through its own JSON constructor,
            // keeping array order; overlays and links below are built the same way.
            for (final JSONObject thumbnailDict : BaseModel.jsonObjectArray(dictionary.getJSONArray("thumbnails"))) {
                final Thumbnail thumbnail = new Thumbnail(thumbnailDict);
                thumbnails.add(thumbnail);
            }

            mThumbnails = thumbnails;
        }

        if (dictionary.has("htmlOverlays")) {
            final ArrayList<HtmlOverlay> htmlOverlays = new ArrayList<>();

            for (final JSONObject htmlOverlayDict : BaseModel.jsonObjectArray(dictionary.getJSONArray("htmlOverlays"))) {
                final HtmlOverlay htmlOverlay = new HtmlOverlay(htmlOverlayDict);
                htmlOverlays.add(htmlOverlay);
            }

            mHtmlOverlays = htmlOverlays;
        }

        if (dictionary.has("links")) {
            final ArrayList<ContentDataLink> links = new ArrayList<>();

            for (final JSONObject linkDict : BaseModel.jsonObjectArray(dictionary.getJSONArray("links"))) {
                final ContentDataLink link = new ContentDataLink(linkDict);
                links.add(link);
            }

            mLinks = links;
        }
    }

    /**
     * The string representation includes the object id, page number, ad id (if available),
     * orientation and the filesystem location of image (if available).
     * @return The object id, page number, ad id, orientation and image path (if available).
     */
    @Override
    public String toString() {
        // Calls getPage() without a null check, so a page must have been set first; the adID and
        // filePath parts are left out when they are null.
        return "PageOrientation@" + Integer.toHexString(super.hashCode()) + "{" +
                " page.indexInIssue=" + getPage().getIndexInIssue() +
                (getPage().getAdID() != null ? ", adID='" + getPage().getAdID() + "'" : "") +
                ", orientation=" + mOrientation +
                (getPageFileReference() != null ? ", filePath='" + getPageFileReference().getFilePath() + "'" : "") +
                " }";
    }

    // Listeners

    /**
     * Callbacks for listening to thumbnails and large images becoming available.
     */
    public interface Listener {
        /**
         * Both callbacks run on the main thread, posted after the matching processed flag turns
         * true.
         */
        void onPageOrientationThumbnailsProcessed(final PageOrientation pageOrientation);
        void onPageOrientationLargeImageProcessed(final PageOrientation pageOrientation);
    }

    /**
     * Adds a listener.
     * @param listener a non-null listener to add
     */
    public void addListener(final Listener listener) {
        // Listener bookkeeping is confined to the main thread, which is also where the flag
        // notifications run, so the list is touched from one thread only.
        Assertions.assertMainThread();
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null");
        }

        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }

        // Duplicates are matched by identity, so adding the same listener twice keeps a single
        // entry.
        if (!hasListener(listener)) {
            // Weak references let a listener be garbage collected without removing itself; the
            // cleared entries are pruned here, in removeListener and during notification.
            mListeners.add(new WeakReference<>(listener));
        }

        // The index steps back after each removal so the element shifted into slot i is still
        // checked; for example, [a, cleared, cleared, b] ends as [a, b].
        for (int i = 0; i < mListeners.size(); ++i) {
            if (mListeners.get(i).get() == null) {
                mListeners.remove(i);
                --i;
            }
        }
    }

    /**
     * Removes a listener.
     * @param listener a non-null listener to remove
     */
    public void removeListener(final Listener listener) {
        Assertions.assertMainThread();
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null");
        }

        // With no listeners registered the call is a no-op, as it is for a listener that was never
        // added.
        if (mListeners == null) {
            return;
        }

        for (int i = 0; i < mListeners.size(); ++i) {
            final WeakReference<Listener> listenerWeakReference = mListeners.get(i);

            if (listenerWeakReference.get() == null) {
                mListeners.remove(i);
                --i;
            } else if (listenerWeakReference.get() == listener) {
                mListeners.remove(listenerWeakReference);
            }
        }

        // Resetting to null restores the no-listeners state that addListener and the notification
        // runnables test for.
        if (mListeners.size() == 0) {
            mListeners = null;
        }
    }

    /**
     * Compares referents by identity; a cleared entry never matches the non-null listener passed
     * in.
     */
    private boolean hasListener(final Listener listener) {
        if (mListeners != null) {
            for (final WeakReference<Listener> listenerWeakReference : mListeners) {
                if (listenerWeakReference.get() == listener) {
                    return true;
                }
            }
        }

        return false;
    }

    // JSON

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        // Extends the superclass dictionary in place. Orientation, pageFileReference and pageSize
        // are dereferenced without checks, so they must be set before persisting.
        final JSONObject dictionary = super.jsonRepresentationInternal();

        dictionary.put("orientation", mOrientation.toInt());
        dictionary.put("pageFileReference", mPageFileReference.jsonRepresentation());
        dictionary.put("pageSize", mPageSize.jsonRepresentation());
        dictionary.put("largeImageProcessed", mLargeImageProcessed);
        dictionary.put("thumbnailsProcessed", mThumbnailsProcessed);

        if (mOriginalPageSize != null) {
            dictionary.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
        }

        // Empty lists are omitted, so after a save and reload an empty thumbnail list comes back
        // as null rather than empty; overlays and links behave the same.
        if (mThumbnails != null && mThumbnails.size() > 0) {
            final JSONArray thumbnails = new JSONArray();
            for (final Thumbnail thumbnail : mThumbnails) {
                final JSONObject thumbnailJSON = thumbnail.jsonRepresentation();
                thumbnails.put(thumbnailJSON);
            }

            dictionary.put("thumbnails", thumbnails);
        }

        if (mHtmlOverlays != null && mHtmlOverlays.size() > 0) {
            final JSONArray htmlOverlays = new JSONArray();
            for (final HtmlOverlay htmlOverlay : mHtmlOverlays) {
                final JSONObject htmlOverlayJSON = htmlOverlay.jsonRepresentation();
                htmlOverlays.put(htmlOverlayJSON);
            }

            dictionary.put("htmlOverlays", htmlOverlays);
        }

        if (mLinks != null && mLinks.size() > 0) {
            final JSONArray links = new JSONArray();
            for (final ContentDataLink link : mLinks) {
                final JSONObject linkJSON = link.jsonRepresentation();
                links.put(linkJSON);
            }

            dictionary.put("links", links);
        }

        return dictionary;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        // Lists exactly the keys that the JSON constructor reads unconditionally; the optional
        // keys are not added.
        final ArrayList<String> requiredKeys = super.requiredJSONKeys();

        requiredKeys.add("orientation");
        requiredKeys.add("pageFileReference");
        requiredKeys.add("pageSize");
        requiredKeys.add("largeImageProcessed");
        requiredKeys.add("thumbnailsProcessed");

        return requiredKeys;
    }

    // Properties

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public void setPageFileReference(final PageFileReference pageFileReference) {
        this.mPageFileReference = pageFileReference;
    }

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    public void setHtmlOverlays(final ArrayList<HtmlOverlay> htmlOverlays) {
        this.mHtmlOverlays = htmlOverlays;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnails(final ArrayList<Thumbnail> thumbnails) {
        this.mThumbnails = thumbnails;
    }

    public ArrayList<ContentDataLink> getLinks() {
        return mLinks;
    }

    public void setLinks(final ArrayList<ContentDataLink> links) {
        this.mLinks = links;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(final Size pageSize) {
        this.mPageSize = pageSize;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public void setOriginalPageSize(final Size originalPageSize) {
        this.mOriginalPageSize = originalPageSize;
    }

    public Issue.Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(final Issue.Orientation orientation) {
        mOrientation = orientation;
    }

    public boolean isLargeImageProcessed() {
        return mLargeImageProcessed;
    }

    public void setLargeImageProcessed(boolean largeImageProcessed) {
        // A notification is posted only on a false-to-true change; setting true twice, or setting
        // false, posts nothing.
        if (mLargeImageProcessed != largeImageProcessed) {
            mLargeImageProcessed = largeImageProcessed;
            if (isLargeImageProcessed()) {
                // Posting to the main looper makes listeners run on the main thread after this
                // setter returns, even when the flag is set from another thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListeners != null) {
                            // Iterating a copy lets a callback add or remove listeners without
                            // disturbing the loop. Cleared references are removed from the live
                            // list, which may have become null since the copy, hence the second
                            // null check.
                            final ArrayList<WeakReference<Listener>> listeners = new ArrayList<>(mListeners);
                            for (final WeakReference<Listener> listenerWeakReference : listeners) {
                                final Listener listener = listenerWeakReference.get();
                                if (listener != null) {
                                    listener.onPageOrientationLargeImageProcessed(PageOrientation.this);
                                } else if (mListeners != null) {
                                    mListeners.remove(listenerWeakReference);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public void setThumbnailsProcessed(boolean thumbnailsProcessed) {
        if (mThumbnailsProcessed != thumbnailsProcessed) {
            mThumbnailsProcessed = thumbnailsProcessed;
            // Uses the same dispatch as setLargeImageProcessed, but delivers
            // onPageOrientationThumbnailsProcessed.
            if (areThumbnailsProcessed()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListeners != null) {
                            final ArrayList<WeakReference<Listener>> listeners = new ArrayList<>(mListeners);
                            for (final WeakReference<Listener> listenerWeakReference : listeners) {
                                final Listener listener = listenerWeakReference.get();
                                if (listener != null) {
                                    listener.onPageOrientationThumbnailsProcessed(PageOrientation.this);
                                } else if (mListeners != null) {
                                    mListeners.remove(listenerWeakReference);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private ArrayList<Thumbnail> mThumbnails;
    private PageFileReference mPageFileReference;
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    private ArrayList<ContentDataLink> mLinks;
    private Size mPageSize;
    private Size mOriginalPageSize;
    private Issue.Orientation mOrientation;
    private boolean mLargeImageProcessed;
    private boolean mThumbnailsProcessed;
    /**
     * Null whenever no listener is registered; addListener creates it lazily.
     */
    private ArrayList<WeakReference<Listener>> mListeners;
}
