package fi.selbenix.richiekit.interfaces;

import java.io.IOException;
import java.net.URL;

/**
 * Provides {@link UrlConnection} instances for URLs.
 */

public interface UrlConnectionProvider
{
    /**
     * Each call is expected to return a new, unconnected connection for the URL.
     */
    public UrlConnection getConnection(URL url) throws IOException;
}
