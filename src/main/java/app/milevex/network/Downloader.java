/*
 * Lazily holds one OkHttpClient, and getInstance builds a default one if init was never called.
 * ApiClient and the network Extractor both take their client from here. A later init replaces the
 * instance, but objects that already took the old client or Downloader keep using it.
 */
package app.milevex.network;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Holds the HTTP client the network layer reads pages with. */
public class Downloader {
    private static Downloader instance;

    private final OkHttpClient client;

    private Downloader(OkHttpClient client) {
        this.client = client;
    }

    /** Builds the client from the given builder, or a default one when it is null. */
    public static void init(OkHttpClient.Builder builder) {
        if (builder == null) {
            // The default allows modern TLS connections and also plain HTTP (CLEARTEXT).
            builder = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
        }
        instance = new Downloader(builder.build());
    }

    public static Downloader getInstance() {
        if (instance == null) {
            init(null);
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /** Reads the body of a GET request; a status other than 2xx is an IOException. */
    public String get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response even when an exception is thrown, which releases
        // the connection.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A 404 response, for example, throws "HTTP 404 for " followed by the URL.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return body.string();
        }
    }
}
