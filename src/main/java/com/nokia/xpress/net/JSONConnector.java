/*
 * Fetches a URL with a GET, reads the whole response body as UTF-8 text and parses it as a
 * JSONArray. The connection is closed in the finally block even when opening, reading or parsing
 * throws.
 */
package com.nokia.xpress.net;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONConnector {

    /**
     * Gets the URL and parses its body as a JSON array.
     */
    public static JSONArray getJSONArray(String url) throws IOException, JSONException {
        HttpConnection connection = new HttpConnectionFactory().create();
        try {
            connection.createConnection(url);
            connection.setRequestMethod("GET");
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringWriter writer = new StringWriter();
            char[] buffer = new char[1024];
            int n;
            // Copies the body in chunks of up to 1024 chars until read returns -1 at the end of
            // the stream.
            while ((n = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, n);
            }
            reader.close();
            return new JSONArray(writer.toString());
        } finally {
            connection.closeConnection();
        }
    }
}
