/*
 * Stand-in for three outside services the app talks to: the NXN news feed and NXN image service,
 * Bing's suggestion service and the search-engine configuration server. It answers on a free
 * loopback port; each reply is computed from the request and the files in stubs/services/data
 * (read from the working directory, the project root). The app reaches the NXN and Bing hosts
 * through the JVM's proxy settings (http.proxyHost/http.proxyPort), so requests are routed by
 * their path whatever their host; the configuration server is reached at http://127.0.0.1:port.
 *
 * Configuration server countries for the error paths: "XX" lists an entry with an invalid type,
 * "ZZ" names an icon that does not exist. Yandex has no menu icon, which is optional.
 */
package com.nokia.xpress.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicesServer {

    private static final File DATA_DIR = new File("stubs/services/data");
    private static final int MAX_SUGGESTIONS = 8;

    private HttpServer mServer;
    private volatile boolean mFailing;
    private volatile boolean mChunked;

    /**
     * Starts a server on a free loopback port.
     */
    public static ServicesServer start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        ServicesServer services = new ServicesServer();
        services.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        services.mServer.createContext("/", services::handle);
        services.mServer.start();
        return services;
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * Stops the server; requests to its port fail from then on.
     */
    public void stop() {
        mServer.stop(0);
    }

    /**
     * Makes every reply a 500 error while failing is true.
     */
    public void setFailing(boolean failing) {
        mFailing = failing;
    }

    /**
     * Sends every reply in chunks, without a Content-Length, while chunked is true.
     */
    public void setChunked(boolean chunked) {
        mChunked = chunked;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (mFailing) {
                exchange.sendResponseHeaders(500, -1);
            } else if (path.equals("/feed/whatshot")) {
                handleFeed(exchange);
            } else if (path.equals("/imgproc")) {
                handleImage(exchange, query);
            } else if (path.equals("/osjson.aspx")) {
                handleSuggestions(exchange, query);
            } else if (path.equals("/nokia/hcs") && "searchengine".equals(query.get("request_for"))) {
                handleSearchEngines(exchange, query);
            } else if (path.startsWith("/icons/")) {
                sendFile(exchange, new File(DATA_DIR, "icons/" + new File(path).getName()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** NXN feed: at most "req" stories, each with only the requested "fields". */
    private void handleFeed(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray fields = request.getJSONArray("fields");
        JSONArray stories = new JSONArray(readData("stories.json"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < stories.length() && i < request.getInt("req"); i++) {
            JSONObject story = stories.getJSONObject(i);
            JSONObject item = new JSONObject();
            for (int f = 0; f < fields.length(); f++) {
                String field = fields.getString(f);
                if (story.has(field)) {
                    item.put(field, story.get(field));
                }
            }
            result.put(item);
        }
        send(exchange, 200, "application/json;charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** NXN image service: the source image scaled by ws/hs and centre-cropped to wc/hc. */
    private void handleImage(HttpExchange exchange, Map<String, String> query) throws Exception {
        File file = new File(DATA_DIR, "images/" + new File(query.get("url")).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        BufferedImage source = ImageIO.read(file);
        double scale = 1;
        if (query.containsKey("ws")) {
            scale = Double.parseDouble(query.get("ws")) / source.getWidth();
        } else if (query.containsKey("hs")) {
            scale = Double.parseDouble(query.get("hs")) / source.getHeight();
        }
        int scaledWidth = (int) Math.round(source.getWidth() * scale);
        int scaledHeight = (int) Math.round(source.getHeight() * scale);
        int width = query.containsKey("wc") ? Integer.parseInt(query.get("wc")) : scaledWidth;
        int height = query.containsKey("hc") ? Integer.parseInt(query.get("hc")) : scaledHeight;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, (width - scaledWidth) / 2, (height - scaledHeight) / 2, scaledWidth, scaledHeight, null);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** Bing suggestions: ["query", [suggestions starting with the query, most popular first]]. */
    private void handleSuggestions(HttpExchange exchange, Map<String, String> query) throws Exception {
        String text = query.get("query");
        JSONArray suggestions = new JSONArray();
        for (String line : readData("suggestions.txt").split("\n")) {
            if (suggestions.length() < MAX_SUGGESTIONS && line.toLowerCase().startsWith(text.toLowerCase())) {
                suggestions.put(line);
            }
        }
        JSONArray result = new JSONArray().put(text).put(suggestions);
        send(exchange, 200, "application/json;charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Configuration server: the country's search engines, gzipped, with ETag and max-age. */
    private void handleSearchEngines(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject data = new JSONObject(readData("searchengines.json"));
        JSONObject countries = data.getJSONObject("countries");
        JSONArray entries = countries.optJSONArray(String.valueOf(query.get("device_country")).toUpperCase());
        if (entries == null) {
            entries = countries.getJSONArray("default");
        }
        JSONArray engines = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject engine = new JSONObject(data.getJSONObject("engines").getJSONObject(entry.getString("id")).toString());
            for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                String key = keys.next();
                engine.put(key, entry.get(key));
            }
            engines.put(engine);
        }
        byte[] body = new JSONObject().put("searchengine", engines).toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder etag = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            etag.append(String.format("%02x", b));
        }
        etag.append('"');
        exchange.getResponseHeaders().set("ETag", etag.toString());
        exchange.getResponseHeaders().set("Cache-Control", "max-age=" + data.getInt("max_age"));
        // Only an If-None-Match equal to this one tag gives a 304. HTTP also lets a list of tags,
        // a weak tag or "*" match, but each of those gets the full 200 reply here.
        if (etag.toString().equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(body);
        }
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        send(exchange, 200, "application/json;charset=UTF-8", gzipped.toByteArray());
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, mChunked ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA_DIR, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
