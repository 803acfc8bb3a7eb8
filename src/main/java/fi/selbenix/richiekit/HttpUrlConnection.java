/*
 * Adapts java.net.HttpURLConnection to the UrlConnection interface by forwarding each call
 * unchanged to the wrapped connection. The constructor fixes three settings when the connection is
 * wrapped: no user interaction, no cache use and no automatic redirects.
 */
package fi.selbenix.richiekit;

import fi.selbenix.richiekit.interfaces.UrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class HttpUrlConnection implements UrlConnection {

    private final HttpURLConnection mConnection;

    public HttpUrlConnection(HttpURLConnection connection) {

        mConnection = connection;

        mConnection.setAllowUserInteraction(false);
        mConnection.setUseCaches(false);

        // prevent automatic redirect handling
        mConnection.setInstanceFollowRedirects(false);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        mConnection.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        mConnection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        mConnection.setRequestProperty(field, newValue);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        mConnection.setRequestMethod(method);
    }

    @Override
    public void setDoOutput(boolean useOutput) {
        mConnection.setDoOutput(useOutput);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mConnection.getOutputStream();
    }

    @Override
    public void connect() throws IOException {
        mConnection.connect();
    }

    @Override
    public void disconnect() {
        mConnection.disconnect();
    }

    @Override
    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }

    @Override
    public String getHeaderField(String name) {
        return mConnection.getHeaderField(name);
    }

    @Override
    public long getContentLength() {
        // The platform value is an int widened to long, and it is -1 when the length is unknown.
        return mConnection.getContentLength();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mConnection.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Null when there is no error response body to read, for example before connecting or
        // after a successful response.
        return mConnection.getErrorStream();
    }
}
