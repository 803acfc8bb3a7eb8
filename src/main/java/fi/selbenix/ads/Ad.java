package fi.selbenix.ads;

import java.io.File;
import java.net.URL;

/**
 * One ad package in one container directory. Its files live in <container>/<identifier>, with the
 * index page at its top level.
 */
public class Ad {
    private static final String INDEX_FILENAME = "index.html";
    /**
     * Download and unzip work happens in this folder inside the container, so the final rename
     * stays on one filesystem.
     */
    private static final String TEMP_DIRNAME = ".tmp";

    public enum State {
        NEW, DOWNLOADING, COPYING, EXISTS, DELETED
    }

    private final String mIdentifier;
    private final URL mRemoteURL;
    private final File mContainerDir;
    private final AdManager mAdManager;
    private State mState = State.NEW;
    private long mByteSize;

    Ad(String identifier, URL remoteURL, File containerDir, AdManager adManager) {
        mIdentifier = identifier;
        mRemoteURL = remoteURL;
        mContainerDir = containerDir;
        mAdManager = adManager;
    }

    public State getState() {
        return mState;
    }

    void setState(State state) {
        mState = state;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public File getContainerDir() {
        return mContainerDir;
    }

    public URL getRemoteURL() {
        return mRemoteURL;
    }

    public long getByteSize() {
        return mByteSize;
    }

    void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    public File getDir() {
        return new File(mContainerDir, mIdentifier);
    }

    File getTempDir() {
        return new File(mContainerDir, TEMP_DIRNAME);
    }

    /**
     * True while the ad is downloading or being copied, and once it is on disk.
     */
    boolean isOrWillBeAvailableOnDisk() {
        return mState == State.DOWNLOADING || mState == State.COPYING || mState == State.EXISTS;
    }

    public File getLocalIndex() {
        return new File(getDir(), INDEX_FILENAME);
    }

    public String getLocalIndexURL() {
        return getLocalIndex().toURI().toString();
    }

    public AdManager getAdManager() {
        return mAdManager;
    }

    @Override
    public String toString() {
        return "Ad{identifier='" + mIdentifier + "', remoteURL=" + mRemoteURL +
                ", containerDir=" + mContainerDir + ", state=" + mState + "}";
    }
}
