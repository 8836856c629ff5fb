/*
 * Fetches a list of news stories from a feed service with a JSON POST, then downloads resized
 * images for those stories into app-private files. Callers use requestStories, which goes through
 * a Regulator whose run hook starts a background thread. That thread holds the connector's monitor
 * while it writes the request and parses the streamed array into LivePageItem objects. It reports
 * each story, then the full list, or onError on any exception. requestImages is a separate
 * blocking loop the caller runs off the UI thread; stopRequestingImages ends it from another
 * thread through a shared volatile flag.
 */
package com.nokia.xpress.livepage;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.nokia.xpress.net.HttpConnection;
import com.nokia.xpress.net.HttpConnectionFactory;
import com.nokia.xpress.utils.FileUtils;
import com.nokia.xpress.utils.Regulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class NxnConnector {
    /**
     * The listener may be null, in which case every notification is skipped. Story callbacks
     * arrive on the background request thread; image callbacks arrive on whatever thread called
     * requestImages.
     */
    public static interface NxnConnectorListener {
        void onStoriesReceived(ArrayList<LivePageItem> items);
        void onImageReceived(int position, LivePageItem item);
        void onStoryReceived(LivePageItem item); // For progressive updates
        void onError();
    }

    protected static final int NXN_NR_OF_STORIES = 40;
    protected static final int NXN_MCC_CODE = 404;
    protected static final String NXN_USER_ID = "123456789012345";
    protected static final String NXN_SORTBY = "relevant";
    protected static final String NXN_URL = "http://feed-service.example:1084/feed/whatshot";
    protected static final String NXN_IMAGE_SERVICE_URL = "http://image-service.example:1083";

    protected static final int REGULATED_MINIMUM_TIME_BETWEEN_REQUESTS = 1000;


    // The fields that are asked from NXN
    protected static final String FIELDS[] = new String[]{
        "urlId", "type", "url", "image_url", "title", "description", "domain", "image_width", "image_height"
    };
    /**
     * Target box for requested images; constructNXNImageUrl compares its aspect ratio, 456/260 ≈
     * 1.754, with each image's own ratio.
     */
    protected static final int MAX_IMAGE_WIDTH_PX = 456;
    protected static final int MAX_IMAGE_HEIGHT_PX = 260;


    private HttpConnectionFactory mConnectionFactory;
    private NxnConnectorListener mListener;
    /**
     * Volatile so that a false written by stopRequestingImages on another thread is seen by the
     * loop in requestImages at its next item check.
     */
    private volatile boolean mRequestingImages = false;


    /**
     * The factory is required and rejected when null; the listener may be null. The context is
     * used for the image cache files, so requestImages needs it non-null.
     */
    public NxnConnector(NxnConnectorListener listener, HttpConnectionFactory factory, Context applicationContext) {
        if(factory == null) {
            throw new IllegalArgumentException();
        }
        mListener = listener;
        mConnectionFactory = factory;
        mContext = applicationContext;
    }

    private Context mContext;



    /**
     * execute() on this regulator decides when run() fires; run itself only starts a new thread
     * and returns at once.
     */
    private Regulator mConnectionRegulator = new Regulator(REGULATED_MINIMUM_TIME_BETWEEN_REQUESTS) {
        @Override
        protected void run() {  // Do not call directly, as this might invoke unnecessary server requests. Invoke requestStories instead..
            asyncRequestStoriesFromNxn();
        }
    };

    /**
     * Requests NXN stories through the connection regulator, which limits how often
     * requests are sent to the server.
     */
    public void requestStories() {
        mConnectionRegulator.execute();
    }

    /**
     * Stops the request for images.
     */
    public void stopRequestingImages() {
        mRequestingImages = false;
    }


    /**
     * Wraps the NXN fetch method in an asynchronous thread.
     */
    private void asyncRequestStoriesFromNxn() {
        // The thread synchronizes on the connector instance, so two regulated requests that start
        // close together run their HTTP exchanges one after the other. Exceptions are already
        // turned into onError inside requestStoriesFromNxn; the outer catch discards anything
        // else.
        Thread thread = new Thread() {
            public void run() {
                try {
                    synchronized (NxnConnector.this) {
                        requestStoriesFromNxn();
                        NxnConnector.this.notify();
                    }
                } catch(Exception e) {
                }
            }
        };
        thread.start();
    }


    /**
     * Sends a request to NXN to download news stories, and sends an event to the listener when the stories have been downloaded.
     */
    private void requestStoriesFromNxn() {
        HttpConnection newsConnection = null;
        try {
            ArrayList<LivePageItem> result = new ArrayList<LivePageItem>();
            newsConnection = mConnectionFactory.create();
            newsConnection.createConnection(NXN_URL);
            newsConnection.setRequestMethod("POST");
            newsConnection.setRequestProperty("content-type", "application/json;charset=UTF-8");
            OutputStreamWriter requestWriter = new OutputStreamWriter(newsConnection.getOutputStream());
            JsonWriter jsonRequest = new JsonWriter(requestWriter);
            // The body is one object holding req (the story count), loc, userId, sortby and a
            // fields array listing FIELDS in order, e.g.
            // {"req":40,"loc":404,...,"fields":["urlId",...,"image_height"]}.
            jsonRequest.beginObject(); // Start request no 1
                jsonRequest.name("req").value(NXN_NR_OF_STORIES);
                jsonRequest.name("loc").value(NXN_MCC_CODE);
                jsonRequest.name("userId").value(NXN_USER_ID);
                jsonRequest.name("sortby").value(NXN_SORTBY);
                jsonRequest.name("fields"); // Start "fields" array
                jsonRequest.beginArray();
                for (String field : FIELDS) {
                    jsonRequest.value(field);
                }
                jsonRequest.endArray(); // End "fields" array
            jsonRequest.endObject(); // End request no 1
            // Closing the JsonWriter also closes the underlying writer and the connection's output
            // stream, which ends the request body before the response is read.
            jsonRequest.close();
            InputStreamReader newsInputStream = new InputStreamReader(newsConnection.getInputStream());
            JsonReader jsonResponse = new JsonReader(newsInputStream);
            jsonResponse.beginArray(); // Response is an array of objects
            while (jsonResponse.hasNext()) { // Response array no 1
                jsonResponse.beginObject(); // Start object no 1
                // Each key is matched against FIELDS by index, so this chain must stay in step
                // with the order of FIELDS. Keys not in FIELDS are skipped. Keys absent from an
                // object leave the strings null and the sizes 0.
                String urlId = null, type = null, url = null, imageUrl = null, title = null, description = null, domain = null;
                int imageWidth = 0, imageHeight = 0;
                while (jsonResponse.hasNext()) {  // Object no 1 values
                    String name = jsonResponse.nextName();
                    if (name.equals(FIELDS[0])) {
                        urlId = jsonResponse.nextString();
                    } else if (name.equals(FIELDS[1])) {
                        type = jsonResponse.nextString();
                    } else if (name.equals(FIELDS[2])) {
                        url = jsonResponse.nextString();
                    } else if (name.equals(FIELDS[3])) {
                        imageUrl = jsonResponse.nextString();
                    } else if (name.equals(FIELDS[4])) {
                        // nextString throws on a JSON null value, which sends the whole request to
                        // onError.
                        title = jsonResponse.nextString().trim();
                    } else if (name.equals(FIELDS[5])) {
                        description = jsonResponse.nextString().trim();
                    } else if (name.equals(FIELDS[6])) {
                        domain = jsonResponse.nextString();
                    } else if (name.equals(FIELDS[7])) {
                        imageWidth = jsonResponse.nextInt();
                    } else if (name.equals(FIELDS[8])) {
                        imageHeight = jsonResponse.nextInt();
                    } else {
                        jsonResponse.skipValue();
                    }
                }
                // The constructor receives imageHeight before imageWidth, and the same fixed label
                // for every story.
                LivePageItem story = new LivePageItem(urlId, type, "MUST READ", url, imageUrl, title, description, domain, imageHeight, imageWidth);
                result.add(story);
                // Each story is reported as soon as its fields are read. If parsing fails later,
                // the listener has already seen some stories and then gets onError instead of
                // onStoriesReceived.
                if(mListener != null) {
                    // Notify the listener of a story being received immediately
                    mListener.onStoryReceived(story);
                }
                jsonResponse.endObject(); // End object no 1
            }
            jsonResponse.endArray(); // End response array no 1
            jsonResponse.close();

            // Sent only after the array closes cleanly; an empty response array gives an empty
            // list.
            if(mListener != null) {
                mListener.onStoriesReceived(result);
            }

        } catch (Exception e) {
            if(mListener != null) {
                mListener.onError();
            }
        } finally {
            if(newsConnection != null) {
                newsConnection.closeConnection();
            }
        }
    }


    /**
     * A blocking method that fetches the given items' images from NXN's image server, and returns
     * when all images have been fetched or an asynchronous 'stop' command has been received.
     * UI thread unsafe.
     */
    public void requestImages(ArrayList<LivePageItem> items) {
        // Declared outside the loop so the finally block can close whatever the current item
        // opened. Both are reset to null there, so a later item that skips the download does not
        // close them a second time.
        HttpConnection imageConnection = null;
        OutputStream fileWriter = null;
        mRequestingImages = true;
        // The flag is checked before each item, so a stop takes effect between items, not in the
        // middle of a download.
        for(int i = 0; i < items.size() && mRequestingImages; i++) {
            LivePageItem item = items.get(i);

            try {
                // Items without an image URL or with a non-positive size are passed over with no
                // callback. This check also keeps imageHeight from being zero in
                // constructNXNImageUrl's ratio.
                if (item.imageUrl != null && item.imageWidth > 0 && item.imageHeight > 0) {
                    // The cache name comes from urlId, so an image saved by an earlier run is
                    // reused without a network call but is still reported.
                    String filename = item.urlId + ".image";
                    if(!FileUtils.fileExists(mContext, filename)) {
                        String imgServerUrl = constructNXNImageUrl(item);
                        imageConnection = mConnectionFactory.create();
                        imageConnection.createConnection(imgServerUrl);
                        imageConnection.setRequestMethod("GET");
                        InputStream imageInputStream = imageConnection.getInputStream();
                        fileWriter = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                        // Copies the response body into the file in chunks of up to 4096 bytes.
                        byte[] buffer = new byte[4096];
                        int nrOfReadBytes;
                        nrOfReadBytes = imageInputStream.read(buffer);
                        do {
                            fileWriter.write(buffer, 0, nrOfReadBytes);
                            nrOfReadBytes = imageInputStream.read(buffer);
                        } while (nrOfReadBytes > 0);
                    }

                    item.imageFileName = filename;
                    if (mListener != null) {
                        // The reported position is the item's index in the list passed in.
                        mListener.onImageReceived(i, item);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one thrown by the listener callback, clears the file name
                // and removes the cache file so a later run fetches it again. The loop then goes
                // on to the next item.
                item.imageFileName = null;
                // a partial or empty image is not kept as cached
                mContext.deleteFile(item.urlId + ".image");
            } finally {
                if (imageConnection != null) {
                    imageConnection.closeConnection();
                    imageConnection = null;
                }
                if(fileWriter != null){
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                    }
                    fileWriter = null;
                }
            }
        }
        // Cleared when the loop ends, whether it ran through every item or was stopped.
        mRequestingImages = false;
    }



    /**
     * Builds the image-service URL: the base, then /imgproc?url=, then the image URL encoded in
     * the platform default charset, then size parameters chosen by comparing the image's aspect
     * ratio with the target box.
     */
    protected String constructNXNImageUrl(LivePageItem item) throws UnsupportedEncodingException {
        StringBuilder imageServerUrl = new StringBuilder();
        imageServerUrl.append(NXN_IMAGE_SERVICE_URL);
        imageServerUrl.append("/imgproc?url=");
        String encodedImageUrl = URLEncoder.encode(item.imageUrl, Charset.defaultCharset().name());
        imageServerUrl.append(encodedImageUrl);
        float targetRatio = (float) MAX_IMAGE_WIDTH_PX / (float) MAX_IMAGE_HEIGHT_PX;
        float originalRatio = (float) item.imageWidth / (float) item.imageHeight;
        int targetWidth = MAX_IMAGE_WIDTH_PX;
        int targetHeight = MAX_IMAGE_HEIGHT_PX;
        // Example: an 800x600 image has ratio 1.333 < 1.754 and 456 ≤ 800, so the URL gets
        // &ws=456&hc=260. For 200x400 the ratio is 0.5 and 456 > 200, so targetHeight = 260/0.5 =
        // 520 and only &hc=520 is added.
        if (targetRatio > originalRatio) {
            if (targetWidth > item.imageWidth) {
                // Set as center-crop in vertical direction instead
                targetHeight = (int) ((float) targetHeight / originalRatio);
            } else {
                imageServerUrl.append("&ws=").append(targetWidth);
            }
            imageServerUrl.append("&hc=").append(targetHeight);
        } else {
            // Example: 1000x400 has ratio 2.5 ≥ 1.754 and 260 ≤ 400, so the URL gets
            // &hs=260&wc=456. For 500x100 the ratio is 5 and 260 > 100, so targetWidth =
            // (int)(456/5) = 91 and only &wc=91 is added.
            if (targetHeight > item.imageHeight) {
                // Set as center-crop in horizontal direction instead
                targetWidth = (int) ((float) targetWidth / originalRatio);
            } else {
                imageServerUrl.append("&hs=").append(targetHeight);
            }
            imageServerUrl.append("&wc=").append(targetWidth);
        }
        return imageServerUrl.toString();
    }
}
