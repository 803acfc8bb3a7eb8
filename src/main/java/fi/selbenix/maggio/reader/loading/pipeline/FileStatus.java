package fi.selbenix.maggio.reader.loading.pipeline;

/**
 * The size of a source file that may still be growing. The read stage waits on this object and
 * is woken with notifyAll when the size becomes known.
 */
public class FileStatus {
    /**
     * Total size in bytes, or -1 while unknown.
     */
    public volatile long totalFileSize = -1;
}
