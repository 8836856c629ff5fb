package com.nokia.xpress.net;

/**
 * Creates the HTTP connections.
 */
public class HttpConnectionFactory {

    public HttpConnection create() {
        return new HttpConnection();
    }
}
