/*
 * Mirrors a set of HttpURLConnection methods with the same signatures, so UrlConnectionProvider
 * can return any implementation of them rather than only the platform connection class.
 */
package fi.selbenix.richiekit.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

/**
 * An interface to the {@link java.net.HttpURLConnection}.
 */

public interface UrlConnection
{
    void disconnect();

    InputStream getErrorStream();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    int getResponseCode() throws IOException;

    void connect() throws IOException;

    void setConnectTimeout(int timeoutMillis);

    long getContentLength();

    void setDoOutput(boolean doOutput);

    void setReadTimeout(int timeoutMillis);

    /**
     * As with HttpURLConnection, ProtocolException signals a method name that is not valid for
     * HTTP or a change after connecting.
     */
    void setRequestMethod(String method) throws ProtocolException;

    String getHeaderField(String name);

    void setRequestProperty(String field, String newValue);
}
