package fi.selbenix.maggio.library.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Base class for handlers that parse input into content provider operations and apply them as a batch.
 */
public abstract class AbstractHandler {

    protected ContentResolver mResolver;
    protected AbstractHandler(final ContentResolver resolver) {
        mResolver = resolver;
    }

    /**
     * Parses the stream and applies the resulting operations through the {@code ContentResolver}.
     *
     * @param in input to parse
     */
    public void parseAndApply(InputStream in) throws IOException {
        // Uses the platform default charset to decode the stream.
        parseAndApply(new InputStreamReader(in));
    }

    /**
     * Subclasses append operations only; applying them is done here as one batch.
     */
    protected abstract void parse(Reader in, ArrayList<ContentProviderOperation> operations) throws IOException;

    /**
     * Parses the input and applies the resulting operations as one batch.
     */
    public void parseAndApply(final Reader in) throws IOException {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        parse(in, operations);
        try {
            mResolver.applyBatch(LibraryContract.CONTENT_AUTHORITY, operations);
            Log.debug("applied batch of size " + operations.size());
        } catch (RemoteException e) {
            Log.error("applying batch failed", e);
        } catch (OperationApplicationException e) {
            Log.error("applying batch failed", e);
        }
    }

}
