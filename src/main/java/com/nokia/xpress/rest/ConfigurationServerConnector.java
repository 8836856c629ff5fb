/*
 * Fetches search engine configuration and icon images from a configuration server over HTTP, using
 * connections made by the injected factory. The base address comes from backdoor settings when a
 * host is set there, otherwise from the built-in default, and prepareRequestUrl appends query
 * parameters to it. requestSearchEngineLayout sends a conditional, gzip-enabled GET and stores the
 * response code, max-age, ETag and parsed "searchengine" array in fields. Callers read those
 * fields through the getters after the request returns. requestAndSaveImage writes an image body
 * into a private app file named after its URL.
 */
package com.nokia.xpress.rest;

import android.content.Context;
import android.text.TextUtils;

import com.nokia.xpress.activities.BackdoorSettingsActivity;
import com.nokia.xpress.net.HttpConnection;
import com.nokia.xpress.net.HttpConnectionFactory;
import com.nokia.xpress.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConfigurationServerConnector {

    public static final String CONFIGURATION_SERVER_DEFAULT_HOSTNAME = "https://config-server.example";

    public static final String CONFIGURATION_SERVER_DEFAULT_PORT = "8080";

    public static final String CONFIGURATION_SERVER_DEFAULT_URI = CONFIGURATION_SERVER_DEFAULT_HOSTNAME + ":" + CONFIGURATION_SERVER_DEFAULT_PORT;

    /**
     * Ends in "?" so prepareRequestUrl can append the first query parameter directly.
     */
    public static final String CONFIGURATION_SERVER_SUFFIX = "/nokia/hcs?";

    private static final String REQUEST_METHOD_GET = "GET";

    protected final String mCountryCode;

    private Context mContext;

    /**
     * Stays null until a layout request gets a 200 response with a body, and keeps its last parsed
     * value when a later request fails or returns 304.
     */
    private JSONArray mJSONResponse;

    private HttpConnectionFactory mHttpConnectionFactory;

    /**
     * Set on every layout request; it is 0 when that request threw at any step.
     */
    private int mResponseCode;

    /**
     * Seconds from the Cache-Control max-age directive, or 0 when none was parsed; it changes only
     * on 200 or 304 responses.
     */
    private long mMaxAge;

    private String mETag;

    /**
     * Builds the search engine host URI, using the backdoor settings when a host is set there.
     *
     * @param context activity context
     * @return search engine host string
     */
    public static String getSearchEngineHostURI(Context context) {
        // Used as is unless the backdoor settings give a non-empty host.
        String hostURL = CONFIGURATION_SERVER_DEFAULT_URI;
        String host = BackdoorSettingsActivity.SearchEngineFragment.getSearchEngineHostName(context);
        if (!TextUtils.isEmpty(host)) {
            String port = BackdoorSettingsActivity.SearchEngineFragment.getSearchEnginePort(context);
            // A backdoor host without a port falls back to the default port, so host "h" becomes
            // "h:8080".
            if (TextUtils.isEmpty(port)) {
                port = CONFIGURATION_SERVER_DEFAULT_PORT;
            }
            hostURL = host + ":" + port;
        }
        return hostURL;
    }

    /**
     * Builds the search engine config URI.
     *
     * @return search engine config host string
     */
    public String getSearchEngineConfigURI(Context context) {
        // The result ends in "?", ready for query parameters.
        return (getSearchEngineHostURI(context) + CONFIGURATION_SERVER_SUFFIX);
    }

    /**
     * Constructor for configuration server connector.
     *
     * @param httpConnectionFactory http connection factory
     * @param context               activity context
     * @param countryCode           user country code
     */
    public ConfigurationServerConnector(HttpConnectionFactory httpConnectionFactory, Context context, String countryCode) {
        // The context is not checked here, though it is used later for settings lookups and file
        // output.
        if (httpConnectionFactory == null || countryCode == null) {
            throw new IllegalArgumentException();
        }
        mCountryCode = countryCode;
        mContext = context;
        mJSONResponse = null;
        mHttpConnectionFactory = httpConnectionFactory;
        mETag = null;
        mMaxAge = 0;
    }

    /**
     * Method for downloading image from given URL.
     *
     * @param iconUrl url to image.
     */
    public boolean requestAndSaveImage(String iconUrl) {
        if (TextUtils.isEmpty(iconUrl)) {
            return false;
        }

        OutputStream fos = null;
        HttpConnection connection = null;
        boolean ok = true;
        byte[] buf = new byte[4096];
        try {
            connection = mHttpConnectionFactory.create();
            try {
                connection.createConnection(iconUrl);
                connection.setRequestMethod(REQUEST_METHOD_GET);
            } catch (IllegalStateException e1) {
                ok = false;
            } catch (IOException e1) {
                ok = false;
            }

            // Only a 200 response saves a file; any other code makes the method return false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                // The file name is derived from the URL, and MODE_PRIVATE replaces any existing
                // file of that name.
                fos = mContext.openFileOutput(Util.prepareFilenameForIcon(iconUrl), Context.MODE_PRIVATE);
                int nread = is.read(buf);
                do {
                    fos.write(buf, 0, nread);
                    nread = is.read(buf);
                } while (nread > 0);
            } else {
                ok = false;
            }
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.closeConnection();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    // not much to do here
                }
            }
        }

        return ok;
    }

    /**
     * Method for retrieving Search engine layout.
     */
    public void requestSearchEngineLayout(String eTag) {
        HttpConnection connection = null;
        Reader reader = null;
        StringWriter writer = new StringWriter();
        InputStream is = null;
        try {
            // Row order sets the parameter order in the URL, and each row is a key and its value.
            final String[][] LAYOUT_QUERY_PARAMS = {
                    {"device_country", mCountryCode},
                    {"request_for", "searchengine"},
                    {"app_name", "aolxpress"}
            };
            connection = mHttpConnectionFactory.create();

            String requestUrl = prepareRequestUrl(LAYOUT_QUERY_PARAMS);
            connection.createConnection(requestUrl);
            connection.setRequestMethod(REQUEST_METHOD_GET);
            // No-cache asks intermediaries to revalidate, and If-None-Match lets the server answer
            // 304 when the caller's ETag still matches.
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("If-None-Match", eTag);

            mResponseCode = connection.getResponseCode();

            // A 304 still refreshes max-age and ETag, so the caller can keep its cached layout for
            // the new period.
            if (mResponseCode == HttpURLConnection.HTTP_OK || mResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                mMaxAge = getExpiration(connection);
                mETag = connection.getHeaderField("ETag");
            }

            // A body is read only on 200 and a content length other than zero; otherwise
            // mJSONResponse keeps its previous value.
            if (mResponseCode == HttpURLConnection.HTTP_OK && connection.getContentLength() != 0) {
                is = connection.getInputStream();
                // The stream is decompressed only when the server reports gzip encoding.
                if ("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"))) {
                    is = new GZIPInputStream(is);
                }

                String encoding = "UTF-8";
                reader = new InputStreamReader(is, encoding);

                char[] buffer = new char[1024];
                int n;
                // Reads 1024-character chunks until read returns 0 or -1, collecting the whole
                // body as one string.
                do {
                    n = reader.read(buffer, 0, buffer.length);
                    if (n > 0) {
                        writer.write(buffer, 0, n);
                    }
                }
                while (n > 0);
                final String jsonString = writer.toString();
                JSONTokener tokener = new JSONTokener(jsonString);
                // The top-level value must be a JSON object with a "searchengine" array; otherwise
                // the cast or lookup throws and the catch sets the code to 0.
                JSONObject jsonObject = (JSONObject) tokener.nextValue();
                mJSONResponse = jsonObject.getJSONArray("searchengine");
            }
        } catch (Exception e) {
            // the layout was not read: no success to report
            mResponseCode = 0;
        } finally {
            // All closes share one try, so an exception from one close skips the closes after it.
            try {
                if (connection != null) {
                    connection.closeConnection();
                }
                if (is != null) {
                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                // not much can be done
            }
        }
    }

    /**
     * Getter for HttpResponse retrieved from HttpConnector.
     *
     * @return http response code
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Getter for ETag.
     *
     * @return search engine configuration eTag
     */
    public String getETag() { return mETag; }

    /**
     * Getter for maximum age of the search engine configuration.
     *
     * @return search engine configuration expiry time
     */
    public long getMaxAge() {
        return mMaxAge;
    }

    /**
     * Getter for JSONArray with remote response data.
     *
     * @return JSONArray with search engine config data
     */
    public JSONArray getResponse() {
        return mJSONResponse;
    }

    /**
     * Reads the max-age value from the Cache-Control header of the connection.
     *
     * @return maximum age about which layout to be refreshed
     */
    public long getExpiration(HttpConnection connection) {
        // For "public, max-age=3600" the tokens are "public" and "max-age=3600", the text after
        // "=" is "3600", and 3600 is returned.
        long maxAge = 0;
        String headerCacheControl = connection.getHeaderField("Cache-Control");
        if( headerCacheControl != null ) {
            StringTokenizer tokenizer = new StringTokenizer(headerCacheControl, ",");
            while (tokenizer.hasMoreTokens()) {
                String field = tokenizer.nextToken().trim().toLowerCase();
                if (field.startsWith("max-age")) {
                    int pos = field.indexOf("=");
                    if (pos != -1) {
                        field = field.substring(pos + 1).trim();
                        try {
                            maxAge = Long.parseLong(field);
                            // The first max-age token with a numeric value wins, and a non-numeric
                            // one is skipped.
                            return maxAge;
                        } catch (NumberFormatException e) {
                            // ignore, keep looking at the remaining fields
                        }
                    }
                }
            }
        }
        // Returns 0 when the header is missing or holds no parseable max-age.
        return maxAge;
    }

    /**
     * Construct URL for HTTP GET.
     *
     * @param params query params included in url
     * @return constructed URL
     */
    public String prepareRequestUrl(String[][] params) {
        StringBuffer sb = new StringBuffer();
        sb.append(getSearchEngineConfigURI(mContext));
        // Keys and values are appended as given, so {{"a","1"},{"b","2"}} yields base?a=1&b=2.
        for (String[] param: params) {
            sb.append(param[0]);
            sb.append("=");
            sb.append(param[1]);
            sb.append("&");
        }
        // Removes the trailing "&"; with no parameters it removes the "?" of the suffix instead.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
