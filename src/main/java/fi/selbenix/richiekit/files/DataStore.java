package fi.selbenix.richiekit.files;

/**
 * A data store interface
 * <p>
 * Specifies read and write operations for a backing store of arbitrary byte data.
 */
public interface DataStore
{
    /**
     * Returns the stored data
     *
     * @return the data associated with this store
     */
    public byte[] read();

    /**
     * Writes data to the data store
     *
     * @param data the data to write to the data store
     * @return true if the write operations completed successfully, otherwise false
     */
    public boolean write(byte[] data);
}
