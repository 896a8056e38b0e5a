/*
 * Stands in for the app's backend, which cannot be had here: its API server (config, categories, search,
 * suggestions, rating, download requests, reports, media, thumbnails, pages) and the "record" converter service.
 * Every answer is computed from the request and the data files in stubs/server/apiserver/data.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    public static final int HTTPS_PORT = 8443;
    static final File DATA = new File("stubs/server/apiserver/data");
    static final File KEYSTORE = new File("target/stub-server.jks");
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final int PAGE_SIZE = 5;
    private static final int MAX_SUGGESTIONS = 8;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final List<Map<String, Object>> reports = new ArrayList<>();
    private static final Map<String, Integer> jobs = new HashMap<>();
    private static volatile boolean mainHashDisabled;

    private final String base;
    private final List<Item> catalog;
    private final JsonObject config;
    private final JsonObject record;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    static class Item {
        String id;
        String title;
        String uploader;
        int duration;
        String category;
    }

    private ApiServer(int port) throws IOException {
        this.base = "http://127.0.0.1:" + port + "/";
        this.catalog = Arrays.asList(GSON.fromJson(readText("catalog.json"), Item[].class));
        this.config = GSON.fromJson(readText("config.json"), JsonObject.class);
        this.record = GSON.fromJson(readText("record.json"), JsonObject.class);
    }

    /** Starts the API on 127.0.0.1:port, and /media over HTTPS on HTTPS_PORT when the keystore exists; clears the test state. */
    public static ApiServer start(int port) throws IOException {
        reset();
        ApiServer server = new ApiServer(port);
        server.executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(server.executor);
        server.http.start();
        if (KEYSTORE.isFile()) {
            try {
                server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
                server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.https.createContext("/media/", server::handle);
                server.https.setExecutor(server.executor);
                server.https.start();
            } catch (IOException | GeneralSecurityException e) {
                server.stop();
                throw new IOException("HTTPS server could not start", e);
            }
        }
        return server;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        executor.shutdownNow();
    }

    /** The bodies of all POST /report requests since the last start or reset, oldest first. */
    public static synchronized List<Map<String, Object>> getReports() {
        return new ArrayList<>(reports);
    }

    /** When true, the converter answers "disabled" for the main hash, so the client falls back to hash_yedek. */
    public static void setMainHashDisabled(boolean disabled) {
        mainHashDisabled = disabled;
    }

    /** Forgets reports and converter jobs and enables the main hash again. */
    public static synchronized void reset() {
        reports.clear();
        jobs.clear();
        mainHashDisabled = false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/config")) {
                sendFile(exchange, "config.json", "application/json; charset=utf-8");
            } else if (path.startsWith("/streams/")) {
                streams(exchange, path.substring("/streams/".length()));
            } else if (path.equals("/search")) {
                search(exchange, query);
            } else if (path.equals("/suggestions")) {
                suggestions(exchange, query.get("q"));
            } else if (path.equals("/rating")) {
                sendFile(exchange, "rating.json", "application/json; charset=utf-8");
            } else if (path.equals("/download") && method.equals("POST")) {
                download(exchange);
            } else if (path.equals("/report") && method.equals("POST")) {
                report(exchange);
            } else if (path.startsWith("/media/")) {
                media(exchange, path.substring("/media/".length()));
            } else if (path.startsWith("/thumbs/")) {
                thumb(exchange, path.substring("/thumbs/".length()));
            } else if (path.startsWith("/embed/")) {
                embed(exchange, path.substring("/embed/".length()));
            } else if (path.equals("/privacy") || path.equals("/support")) {
                sendFile(exchange, path.substring(1) + ".html", "text/html; charset=utf-8");
            } else if (path.equals("/record/") && method.equals("POST")) {
                recordKey(exchange);
            } else if (path.equals("/record/links") && method.equals("POST")) {
                recordLinks(exchange);
            } else if (path.startsWith("/record/") && path.endsWith("/fetch")) {
                recordFetch(exchange, query);
            } else {
                sendText(exchange, 404, "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void streams(HttpExchange exchange, String categoryId) throws IOException {
        boolean known = false;
        for (JsonElement category : config.getAsJsonObject("info").getAsJsonArray("categories")) {
            if (category.getAsJsonObject().get("url").getAsString().equals(categoryId)) {
                known = true;
            }
        }
        if (!known) {
            sendText(exchange, 404, "Unknown category: " + categoryId);
            return;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Item item : catalog) {
            if (item.category.equals(categoryId)) {
                items.add(result(item));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("items", items);
        sendJson(exchange, 200, answer);
    }

    private void search(HttpExchange exchange, Map<String, String> query) throws IOException {
        String q = query.containsKey("q") ? query.get("q").trim() : "";
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("query", q);
        List<Map<String, Object>> results = new ArrayList<>();
        if (q.isEmpty()) {
            answer.put("nextPageUrl", null);
            answer.put("results", results);
            answer.put("error", "Empty query");
            sendJson(exchange, 200, answer);
            return;
        }
        String needle = q.toLowerCase(Locale.ROOT);
        List<Item> matches = new ArrayList<>();
        for (Item item : catalog) {
            if (item.title.toLowerCase(Locale.ROOT).contains(needle) || item.uploader.toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(item);
            }
        }
        // The app sends both the page number and the last token it got; the higher one wins,
        // so a token kept from an earlier page does not serve that page again.
        int page = parseInt(query.get("page"), 1);
        String next = query.get("next");
        if (next != null && next.startsWith("page:")) {
            page = Math.max(page, parseInt(next.substring("page:".length()), 1));
        }
        page = Math.max(page, 1);
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < matches.size() && i < from + PAGE_SIZE; i++) {
            results.add(result(matches.get(i)));
        }
        answer.put("nextPageUrl", from + PAGE_SIZE < matches.size() ? "page:" + (page + 1) : null);
        answer.put("results", results);
        answer.put("error", null);
        sendJson(exchange, 200, answer);
    }

    private void suggestions(HttpExchange exchange, String q) throws IOException {
        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        if (!needle.isEmpty()) {
            for (Item item : catalog) {
                String title = item.title.toLowerCase(Locale.ROOT);
                if (title.startsWith(needle)) {
                    starts.add(item.title);
                } else if (title.contains(needle)) {
                    contains.add(item.title);
                }
            }
        }
        starts.addAll(contains);
        sendJson(exchange, 200, starts.subList(0, Math.min(starts.size(), MAX_SUGGESTIONS)));
    }

    private void download(HttpExchange exchange) throws IOException {
        JsonObject request = readJson(exchange);
        Item item = findItem(string(request, "id"));
        String format = string(request, "format");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (item != null && ("mp3".equals(format) || "mp4".equals(format))) {
            answer.put("success", true);
            answer.put("action", "download");
            answer.put("url", base + "media/" + item.id + "." + format);
        } else {
            answer.put("success", false);
            answer.put("action", "error");
        }
        sendJson(exchange, 200, answer);
    }

    private void report(HttpExchange exchange) throws IOException {
        Map<String, Object> body;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = GSON.fromJson(reader, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
        }
        synchronized (ApiServer.class) {
            reports.add(body == null ? new LinkedHashMap<>() : body);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        sendJson(exchange, 200, answer);
    }

    private void media(HttpExchange exchange, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        Item item = dot < 0 ? null : findItem(name.substring(0, dot));
        if (item == null || !item.id.equals(name.substring(0, dot)) || !(ext.equals("mp3") || ext.equals("mp4"))) {
            sendText(exchange, 404, "No such media: " + name);
            return;
        }
        byte[] data = Files.readAllBytes(new File(DATA, "media/sample." + ext).toPath());
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] bounds = range.substring("bytes=".length()).trim().split("-", -1);
            if (bounds[0].isEmpty()) {
                start = Math.max(0, data.length - parseInt(bounds[1], 0));
            } else {
                start = parseInt(bounds[0], 0);
                if (bounds.length > 1 && !bounds[1].isEmpty()) {
                    end = Math.min(end, parseInt(bounds[1], end));
                }
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", ext.equals("mp3") ? "audio/mpeg" : "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = end - start + 1;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        exchange.getResponseBody().write(data, start, length);
    }

    private void thumb(HttpExchange exchange, String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_-]+\\.png")) {
            sendText(exchange, 404, "No such thumbnail: " + name);
            return;
        }
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    private void embed(HttpExchange exchange, String id) throws IOException {
        Item item = findItem(id);
        if (item == null || !item.id.equals(id)) {
            sendText(exchange, 404, "No such video: " + id);
            return;
        }
        String title = escapeHtml(item.title + " - " + item.uploader);
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                + "<body style=\"margin:0;background:#000;color:#fff\"><div id=\"player\" data-id=\"" + item.id + "\">"
                + "<img src=\"" + base + "thumbs/" + item.id + ".png\" width=\"100%\"><p>" + title + "</p></div></body></html>\n";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void recordKey(HttpExchange exchange) throws IOException {
        JsonObject request = readJson(exchange);
        JsonObject appInfo = config.getAsJsonObject("appInfo");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!appInfo.get("passCode").getAsString().equals(string(request, "passme"))
                || !appInfo.get("packageName").getAsString().equals(string(request, "package"))) {
            answer.put("error", "Wrong pass code or package");
            sendJson(exchange, 403, answer);
            return;
        }
        answer.put("downUrl", base + "record/links");
        answer.put("zamankontrol", String.valueOf(System.currentTimeMillis() / 1000));
        answer.put("arabulpasskoy", record.get("arabulpasskoy").getAsString());
        answer.put("birpassbk1", record.get("birpassbk1").getAsString());
        answer.put("fbiprepass2", record.get("fbiprepass2").getAsString());
        sendJson(exchange, 200, answer);
    }

    private void recordLinks(HttpExchange exchange) throws IOException {
        JsonObject request = readJson(exchange);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!record.get("birpassbk1").getAsString().equals(string(request, "Primerdifpass1"))
                || !record.get("fbiprepass2").getAsString().equals(string(request, "Secpass2key"))) {
            answer.put("error", "Wrong keys");
            sendJson(exchange, 403, answer);
            return;
        }
        answer.put("hash", record.get("hash").getAsString());
        answer.put("hash_yedek", record.get("hash_yedek").getAsString());
        answer.put("site", base + "record/");
        answer.put("site_yedek", base + "record/backup/");
        answer.put("site_mp4", base + "record/");
        answer.put("site_mp4_yedek", base + "record/backup/");
        sendJson(exchange, 200, answer);
    }

    /** One poll of a conversion job: queued, then converting in convertSteps steps, then done with the media URL. */
    private void recordFetch(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<String> params = Arrays.asList(String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"));
        boolean mainHash = params.contains(record.get("hash").getAsString());
        boolean backupHash = params.contains(record.get("hash_yedek").getAsString());
        Item item = findItem(query.get("v"));
        int timeout = record.get("timeout").getAsInt();
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!mainHash && !backupHash) {
            answer.put("status", "error");
            answer.put("message", "Invalid key");
        } else if (mainHash && mainHashDisabled) {
            answer.put("status", "error");
            answer.put("message", "This key has been disabled");
        } else if (item == null) {
            answer.put("status", "error");
            answer.put("message", "Video not found");
        } else {
            int steps = record.get("convertSteps").getAsInt();
            String job = item.id + ("mp4".equals(query.get("type")) ? ".mp4" : ".mp3");
            int poll;
            synchronized (ApiServer.class) {
                poll = jobs.containsKey(job) ? jobs.get(job) : 0;
                jobs.put(job, Math.min(poll + 1, steps + 1));
            }
            int progress = Math.min(100, poll * 100 / (steps + 1));
            if (poll == 0) {
                answer.put("status", "queued");
                answer.put("step_id", "in_queue");
            } else if (poll <= steps) {
                answer.put("status", "ok");
                answer.put("step_id", "converting");
            } else {
                answer.put("status", "ok");
                answer.put("step_id", "done");
                answer.put("ready", true);
                answer.put("url", "//127.0.0.1:" + HTTPS_PORT + "/media/" + item.id + ".mp3");
                answer.put("video_url", "//127.0.0.1:" + HTTPS_PORT + "/media/" + item.id + ".mp4");
            }
            answer.put("step_progress", progress);
            answer.put("progress", progress);
            answer.put("timeout", poll <= steps ? timeout : 0);
        }
        sendJson(exchange, 200, answer);
    }

    private Map<String, Object> result(Item item) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", item.id);
        result.put("title", item.title);
        result.put("duration", item.duration);
        result.put("thumbnailUrl", base + "thumbs/" + item.id + ".png");
        result.put("uploader", item.uploader);
        return result;
    }

    /** The catalog item whose id is the given text or appears in it (a watch URL, a file name). */
    private Item findItem(String text) {
        if (text == null) {
            return null;
        }
        for (Item item : catalog) {
            if (item.id.equals(text)) {
                return item;
            }
        }
        for (Item item : catalog) {
            if (text.contains(item.id)) {
                return item;
            }
        }
        return null;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static String readText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            return json == null ? new JsonObject() : json;
        }
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendFile(HttpExchange exchange, String name, String type) throws IOException {
        send(exchange, 200, type, Files.readAllBytes(new File(DATA, name).toPath()));
    }

    private static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
