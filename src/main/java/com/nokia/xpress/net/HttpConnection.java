package com.nokia.xpress.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * An HTTP connection to one URL.
 */
public class HttpConnection {

    private HttpURLConnection mConnection = null;

    /**
     * Opens the connection to the URL.
     */
    public void createConnection(String url) throws IOException {
        mConnection = (HttpURLConnection) new URL(url).openConnection();
    }

    public void setRequestMethod(String method) throws ProtocolException {
        mConnection.setRequestMethod(method);
    }

    public void setRequestProperty(String field, String value) {
        mConnection.setRequestProperty(field, value);
    }

    /**
     * @return the stream of the request body
     */
    public OutputStream getOutputStream() throws IOException {
        mConnection.setDoOutput(true);
        return mConnection.getOutputStream();
    }

    /**
     * @return the stream of the response body
     */
    public InputStream getInputStream() throws IOException {
        return mConnection.getInputStream();
    }

    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }

    public String getHeaderField(String name) {
        return mConnection.getHeaderField(name);
    }

    public int getContentLength() {
        return mConnection.getContentLength();
    }

    /**
     * Closes the connection, if one was opened.
     */
    public void closeConnection() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}
