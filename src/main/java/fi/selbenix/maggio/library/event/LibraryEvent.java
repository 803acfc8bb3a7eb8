package fi.selbenix.maggio.library.event;

import android.support.v4.util.SimpleArrayMap;

/**
 * An analytics event with a name and optional attributes. Instances come from a small linked pool,
 * as obtain and recycle do.
 */
public class LibraryEvent {
    /* Used to keep track of read duration for given page. */
    public static final String KEY_DURATION = "Duration";
    /* Sent when an issue has successfully downloaded. */
    public static final String EVENT_DOWNLOADED_ISSUE_READY_TO_READ = "Downloaded issue ready to read";
    /* Sent when a user taps on a magazine in the shelf. */
    public static final String EVENT_TAPPED_ISSUE_IN_GRID = "Tapped Issue in grid";
    /* Sent when a downloaded issue file has been processed. */
    public static final String EVENT_PROCESSING_COMPLETED = "Processing completed";
    /* Sent when an issue file begins downloading. */
    public static final String EVENT_DOWNLOAD_BEGAN = "Download began";
    /* Sent when an issue file has successfully downloaded. */
    public static final String EVENT_DOWNLOAD_COMPLETED = "Download completed";
    /* Sent when an issue file download has been cancelled. */
    public static final String EVENT_STOPPED_DOWNLOAD = "Stopped download";
    /* Sent when user opens an issue for reading. */
    public static final String EVENT_OPENED_ISSUE = "Opened issue";
    /* Sent when user navigates to a given page. */
    public static final String EVENT_DID_NAVIGATE_TO_PAGE = "Did navigate to page";
    /* Sent when the TOC list is opened in reader. */
    public static final String EVENT_DID_OPEN_TOC_LIST = "Did open TOC list";
    /* Sent when a library session is started. */
    public static final String EVENT_DID_START_SESSION = "Did start session";
    /* Sent when a library session is resumed. */
    public static final String EVENT_DID_RESUME_SESSION = "Did resume session";
    /* Sent when a library session ends. */
    public static final String EVENT_DID_END_SESSION = "Did end session";
    /* Sent when orientation rotation is possible and user has rotated to given orientation. */
    public static final String EVENT_DID_ROTATE_TO_ORIENTATION = "Did rotate to orientation";
    /* Sent when an issue was finished and files have been removed from cache. */
    public static final String EVENT_DID_DELETE_ISSUE_DIR = "Did delete issue dir";
    /* Sent when a user taps on sign in button in library app. */
    public static final String EVENT_SIGN_IN_BUTTON_TOUCHED = "Sign in button touched";
    /* Sent when a sign in request has been fired off. */
    public static final String EVENT_SIGN_IN_SUCCESSFUL = "Sign in successful";
    /* Sent when a forgot password request has been fired off. */
    public static final String EVENT_FORGOT_PASSWORD = "Forgot password request started";
    /* Sent when a user registration request has been fired off. */
    public static final String EVENT_REGISTRATION = "Registration request started";


    public static final String ATTRIBUTE_PAGE_NUMBER = "IssuePageNumber";
    public static final String ATTRIBUTE_ORIENTATION = "Orientation";
    public static final String ATTRIBUTE_REACHABILITY_TYPE = "ReachabilityType";
    public static final String ATTRIBUTE_ADVERTISING_IDENTIFIER = "AdvertisingIdentifier";
    public static final String ATTRIBUTE_PRODUCT_TAG = "ProductTag";
    public static final String ATTRIBUTE_ISSUE_NAME = "IssueName";
    public static final String ATTRIBUTE_PRODUCT_NAME = "ProductName";
    public static final String ATTRIBUTE_PAGE_TITLE = "IssuePageTitle";
    public static final String ATTRIBUTE_PAGE_CATEGORY = "IssuePageCategory";
    public static final String ATTRIBUTE_TIMESTAMP = "Timestamp";
    public static final String ATTRIBUTE_TIMESTAMP_WITH_TZ = "TimestampTZ";
    public static final String ATTRIBUTE_OS_VERSION = "OSVersion";
    public static final String ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID_LEGACY = "Publisher.ExternalUserId";
    public static final String ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID = "PublisherExternalUserId";
    public static final String ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration";
    /* SINGLETON OBTAIN POOL */
    private static final Object sPoolSync = new Object();
    /**
     * No more than 10 recycled events are kept; any beyond that are left to garbage collection.
     */
    private static final int MAX_POOL_SIZE = 10;
    private static LibraryEvent sPool;
    private static int sPoolSize = 0;
    /* SINGLETON OBTAIN POOL END */
    public String name;
    public SimpleArrayMap<String, Object> attributes;
    /**
     * Links pooled instances; it is null while the event is in use.
     */
    LibraryEvent next;

    /**
     * Creates new LibraryEvent object. This is the preferred way to create new LibraryEvent objects.
     *
     * @return LibraryEvent
     */
    public static LibraryEvent obtain() {
        // Takes the head of the pooled list under the lock. Outside the lock, a new instance is
        // created when the pool is empty.
        synchronized (sPoolSync) {
            if (sPool != null) {
                LibraryEvent m = sPool;
                sPool = sPool.next;
                // Unlinks the instance so it holds no reference into the pool.
                m.next = null;
                sPoolSize--;
                return m;
            }
        }
        return new LibraryEvent();
    }

    /**
     * Creates new LibraryEvent with given name. This is the preferred way to create new LibraryEvent
     * objects.
     *
     * @return LibraryEvent
     */
    public static LibraryEvent obtain(String name) {
        LibraryEvent event = LibraryEvent.obtain();
        event.name = name;
        return event;
    }

    /**
     * The keys that get copied into the template context. IssueName and ProductName are listed
     * twice; copying them twice writes the same value, so nothing changes. Keys not listed here,
     * such as Duration, never reach templates.
     */
    public static String[] getAllAttributes() {
        String[] allAttributes = new String[]{ATTRIBUTE_PAGE_NUMBER,
                ATTRIBUTE_ORIENTATION,
                ATTRIBUTE_REACHABILITY_TYPE,
                ATTRIBUTE_ADVERTISING_IDENTIFIER,
                ATTRIBUTE_PRODUCT_TAG,
                ATTRIBUTE_ISSUE_NAME,
                ATTRIBUTE_PRODUCT_NAME,
                ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID_LEGACY,
                ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID,
                ATTRIBUTE_ISSUE_NAME,
                ATTRIBUTE_PRODUCT_NAME,
                ATTRIBUTE_PAGE_TITLE,
                ATTRIBUTE_PAGE_CATEGORY,
                ATTRIBUTE_TIMESTAMP,
                ATTRIBUTE_TIMESTAMP_WITH_TZ,
                ATTRIBUTE_OS_VERSION,
                ATTRIBUTE_PAGE_VIEW_DURATION};
        return allAttributes;
    }

    public LibraryEvent withAttribute(String key, Object value) {
        setAttribute(key, value);
        return this;
    }

    /**
     * The map is made lazily, so attributes stays null on events that never get an attribute.
     */
    public void setAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new SimpleArrayMap<>(1);
        }
        attributes.put(key, value);
    }

    /**
     * Returns a LibraryEvent instance to the pool of old LibraryEvents. Use this once it is no
     * longer needed so that the object can be reused. Once recycled, the instance should not be
     * touched.
     */
    public void recycle() {
        // The attribute map is cleared and kept, so a reused event keeps its storage but starts
        // empty.
        name = null;
        if (attributes != null) {
            attributes.clear();
        }

        // Add LibraryEvent back to the pool
        synchronized (sPoolSync) {
            // The instance is cleared even when the pool is full, so it must not be used after
            // recycle either way.
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LibraryEvent{");
        sb.append("name='").append(name).append('\'');
        sb.append(", attributes='").append(attributes).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
