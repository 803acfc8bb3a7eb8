package fi.selbenix.richiekit;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Extracts the files found in a tarball
 * <p>
 * Subclass of Extractor that allows you to extract all the files found in a tarball, just like
 * the Unix {@code tar -x} invocation would do. It only supports the uncompressed type of tarballs.
 */
public class Untar extends Extractor
{
    /**
     * {@inheritDoc}
     */
    protected CompressedInputStream getCompressedStream(InputStream inputStream)
    {
        return new UntarCompressedInputStream(inputStream);
    }

    /**
     * Compressed input stream for tarballs
     */
    private class UntarCompressedInputStream extends CompressedInputStream
    {
        private TarArchiveInputStream mTarInputStream;

        UntarCompressedInputStream(InputStream inputStream)
        {
            super(inputStream);
            // The tar stream wraps the raw input directly; only uncompressed tarballs are read, so
            // gzip or other compressed archives fail here or in getNextEntry.
            mTarInputStream = new TarArchiveInputStream(inputStream);
        }

        /**
         * {@inheritDoc}
         */
        protected CompressedEntry getNextEntry()
            throws IOException
        {
            // Returns null once the archive end is reached, which ends the extraction loop.
            TarArchiveEntry tarEntry = mTarInputStream.getNextTarEntry();
            if (tarEntry != null)
            {
                return new UntarCompressedEntry(tarEntry);
            }

            return null;
        }

        /**
         * {@inheritDoc}
         */
        protected int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException
        {
            // Reads stop at the end of the current entry, returning -1, so callers read one
            // entry's data per getNextEntry call.
            return mTarInputStream.read(buffer, byteOffset, byteCount);
        }

        /**
         * {@inheritDoc}
         */
        public void close()
            throws IOException
        {
            // Closing the tar stream also closes the wrapped input stream.
            mTarInputStream.close();
        }
    }

    /**
     * Compressed entry for tarballs
     */
    private class UntarCompressedEntry extends CompressedEntry
    {
        private TarArchiveEntry mTarEntry;

        private UntarCompressedEntry(TarArchiveEntry tarEntry)
        {
            mTarEntry = tarEntry;
        }

        /**
         * {@inheritDoc}
         */
        protected String getRelativePath()
        {
            // The name is relative to the archive root and may contain directory separators.
            return mTarEntry.getName();
        }

        /**
         * {@inheritDoc}
         */
        protected boolean isDirectory()
        {
            return mTarEntry.isDirectory();
        }

        /**
         * {@inheritDoc}
         */
        protected long getSize()
        {
            // The size comes from the tar header, so it is known before the data is read.
            return mTarEntry.getSize();
        }
    }
}
