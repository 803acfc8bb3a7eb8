package fi.selbenix.richiekit.files;

import fi.selbenix.richiekit.Helpers;

import java.io.File;

/**
 * A data store backed by a single file on disk
 */

public class AtomicFileDataStore implements DataStore
{
    private final File mFile;

    /**
     * Constructs the file backed store.
     *
     * @param file the file to back this data store
     */
    public AtomicFileDataStore(File file)
    {
        mFile = file;
    }

    /**
     * Returns the file contents
     *
     * @return the backing file contents loaded from disk
     */
    public byte[] read()
    {
        // The whole file is loaded into memory, so this suits small data.
        return Helpers.loadBytesFromDisk(mFile);
    }

    /**
     * Writes the specified data to the file
     *
     * @param data the data to write to disk
     * @return true if the data was written successfully, otherwise false
     */
    public boolean write(byte[] data)
    {
        // Writing goes through the helper, and its boolean reports whether saving succeeded.
        return Helpers.saveBytesToDisk(mFile, data);
    }
}
