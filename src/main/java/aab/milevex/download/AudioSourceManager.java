/*
 * Resolves a playable audio or video URL for a MediaItem by trying the configured extractors in
 * order until one of them adds a source to the item. resolveAudioSource runs one pass per
 * extractor. An "api" extractor asks ApiClient, a "record" extractor runs downloadAudio, and any
 * other runs a DownloadTask WebView scrape. ExtractorResultHandler advances the shared attempt
 * counter and sets the done flag. downloadAudio chains three HTTP calls (fetchConfig,
 * requestDownloadLinks, requestStreamUrl) and polls the last one until a status ends the loop.
 * Most network and parse failures become an empty SourceResponse rather than an error.
 */
package aab.milevex.download;

import app.milevex.AppContext;
import app.milevex.api.ApiClient;
import app.milevex.api.response.ApiResult;
import app.milevex.api.response.SourceResponse;
import app.milevex.model.AudioFormat;
import app.milevex.model.AudioItem;
import app.milevex.model.Extractor;
import app.milevex.model.MediaItem;
import app.milevex.model.MediaKind;
import app.milevex.model.VideoItem;
import app.milevex.player.callback.PlayerCallbacks;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import io.reactivex.Single;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AudioSourceManager {
    /**
     * Shared content type for the JSON bodies POSTed by fetchConfig and requestDownloadLinks.
     */
    private static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Read once at class load from the system resources, not the app's own configuration;
     * fetchConfig sends its English display name.
     */
    private static Locale SYSTEM_LOCALE = Resources.getSystem().getConfiguration().locale;

    /**
     * Builds a new client on every call; nothing is pooled or reused between requests in this
     * class.
     */
    public static OkHttpClient createHttpClient(boolean redirectMode) {
        ConnectionSpec.Builder builder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
        builder.supportsTlsExtensions(true);
        builder.tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0);
        builder.cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA);
        ConnectionSpec spec = builder.build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectionSpecs(Arrays.asList(spec, ConnectionSpec.CLEARTEXT));

        if (redirectMode) {
            // A network interceptor runs once per hop, so each redirect target is logged, not just
            // the first URL.
            clientBuilder.addNetworkInterceptor(chain -> {
                logWarning("redirect: " + chain.request().url().toString());
                return chain.proceed(chain.request());
            });
        } else {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // BODY level logs full headers and bodies of every request and response made with this
            // client.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            clientBuilder.addInterceptor(loggingInterceptor);
        }

        return clientBuilder.build();
    }

    /**
     * attempt and done are created per call and shared with the handlers. repeatUntil resubscribes
     * the whole chain, so the flatMap lambda re-reads attempt on each pass. Example: with 3 audio
     * extractors and none succeeding, the passes use indices 0, 1 and 2, and the third map call
     * sets done (attempt 3 >= 3). The emitted value is always the same item instance, mutated in
     * place.
     */
    public static Single<MediaItem> resolveAudioSource(Context context, MediaItem item, MediaKind kind, PlayerCallbacks.ProgressListener listener) {
        AtomicInteger attempt = new AtomicInteger(0);
        AtomicBoolean done = new AtomicBoolean(false);

        return Single.just(item).flatMap((io.reactivex.functions.Function) (input -> {
            Extractor extractor;
            // Any kind other than AUDIO_STREAM uses the video extractor list.
            if (kind == MediaKind.AUDIO_STREAM) {
                if (attempt.get() < AppContext.getInstance().config.extractors.audioExtractors.size()) {
                    extractor = AppContext.getInstance().config.extractors.audioExtractors.get(attempt.get());
                } else {
                    extractor = null;
                }
            } else if (attempt.get() < AppContext.getInstance().config.extractors.videoExtractors.size()) {
                extractor = AppContext.getInstance().config.extractors.videoExtractors.get(attempt.get());
            } else {
                extractor = null;
            }

            if (extractor != null) {
                logDebug(String.format("Trying %s now!", extractor.name));

                if (extractor.name.equals("api")) {
                    // buildRequest gets the negation of directLink. Any error becomes a new
                    // ApiResult, so one failing API call moves on to the next extractor instead of
                    // ending the chain through DownloadErrorHandler.
                    return ApiClient.requestDownload(AppContext.buildRequest(kind, item.getUrl(), !extractor.directLink), listener).lastOrError().onErrorReturn(throwable -> {
                        return new ApiResult();
                    }).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<ApiResult, io.reactivex.SingleSource>) result -> {
                        // Only a successful "download" action adds a source. Otherwise the item
                        // passes through unchanged and ExtractorResultHandler advances to the next
                        // extractor.
                        if (result.success && result.action.equals("download")) {
                            if (kind == MediaKind.AUDIO_STREAM) {
                                item.getAudioItems().add(new AudioItem(result.url, AudioFormat.MP3, 250, "api"));
                            } else {
                                item.getVideoItems().add(new VideoItem(result.url, AudioFormat.MPEG_4, "800x600"));
                            }

                            listener.onProgress(4, 100);
                        }
                        return Single.just(item);
                    }));
                } else if (extractor.name.equals("record")) {
                    // downloadAudio runs its own polling loop and only emits once that inner loop
                    // has set its own done flag.
                    return downloadAudio(context, item, kind, listener);
                } else {
                    return startDownloadTask(extractor, context, item, kind, listener);
                }
            }

            return Single.just(item);
        })).map(new ExtractorResultHandler(attempt, kind, done, item))
                .onErrorReturn(new DownloadErrorHandler(done, listener, item))                .repeatUntil(done::get).lastOrError();
    }

    public static void logWarning(String message) {
        Log.w("XXXResponse", message);
    }

    /**
     * Package-private so the handler classes in this package can log under the same tag.
     */
    static void logDebug(String message) {
        Log.d("AUDIO_SOURCE_MANAGER", message);
    }

    public static void logError(String message) {
        Log.e("XXXResponse", message);
    }

    /**
     * Returns the config cached in AppContext when present; otherwise POSTs app details to apiUrl.
     * Only a fully parsed response is cached, so a failed fetch is retried on the next call.
     */
    private static Single<SourceResponse> fetchConfig() {
        if (AppContext.getInstance().cachedSource != null) {
            return Single.just(AppContext.getInstance().cachedSource);
        }

        return Single.just(1).flatMap((io.reactivex.functions.Function) (integer -> {
            try {
                OkHttpClient client = createHttpClient(false);
                JSONObject json = new JSONObject();

                json.put("display_name", SYSTEM_LOCALE.getDisplayName(new Locale("en")));
                json.put("passme", Integer.valueOf(AppContext.getInstance().config.appInfo.passCode));
                json.put("package", AppContext.getInstance().config.appInfo.packageName);
                json.put("versionName", AppContext.getInstance().config.appInfo.versionName);

                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
                Request.Builder requestBuilder = new Request.Builder();

                requestBuilder.url(AppContext.getInstance().config.appInfo.apiUrl);
                requestBuilder.post(body);
                Request request = requestBuilder.build();

                try {
                    // execute blocks; the subscribeOn(io) below keeps the call off the calling
                    // thread.
                    Response response = client.newCall(request).execute();

                    if (response.body() != null) {
                        String responseBody = response.body().string();
                        // getString throws if any of the five keys is missing. The catch below
                        // then returns an empty response, which is not cached.
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        SourceResponse sourceResponse = new SourceResponse();

                        sourceResponse.setSuccess(true);
                        sourceResponse.put("downUrl", jsonResponse.getString("downUrl"));
                        sourceResponse.put("zamankontrol", jsonResponse.getString("zamankontrol"));
                        sourceResponse.put("arabulpasskoy", jsonResponse.getString("arabulpasskoy"));
                        sourceResponse.put("birpassbk1", jsonResponse.getString("birpassbk1"));
                        sourceResponse.put("fbiprepass2", jsonResponse.getString("fbiprepass2"));

                        AppContext.getInstance().cachedSource = sourceResponse;
                        return Single.just(sourceResponse);
                    }

                    return Single.just(new SourceResponse());
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return Single.just(new SourceResponse());
                }
            } catch (Throwable throwable) {
                // Lets the checked JSONException from json.put escape the lambda; onErrorReturn
                // then maps it to an empty SourceResponse.
                throw rethrow(throwable);
            }
        })).subscribeOn(io.reactivex.schedulers.Schedulers.io()).onErrorReturn((io.reactivex.functions.Function<Throwable, SourceResponse>) throwable -> {
            throwable.printStackTrace();
            return new SourceResponse();
        });
    }

    /**
     * Uses keys from fetchConfig's response to obtain the hashes and site bases. It returns an
     * empty response at once when the config call was not successful.
     */
    private static Single<SourceResponse> requestDownloadLinks(SourceResponse response) {
        return Single.just(1).flatMap((io.reactivex.functions.Function) (integer -> {
            try {
                if (!response.success) {
                    logError("TubResponse is not success");
                    return Single.just(new SourceResponse());
                } else {
                    OkHttpClient client = createHttpClient(false);
                    JSONObject json = new JSONObject();

                    json.put("PackageSHA2048key", "com.example.app");
                    json.put("Primerdifpass1", response.get("birpassbk1"));
                    json.put("Secpass2key", response.get("fbiprepass2"));

                    RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
                    Request.Builder requestBuilder = new Request.Builder();

                    // The POST target is the downUrl value returned by fetchConfig, not a fixed
                    // address.
                    requestBuilder.url(response.get("downUrl"));
                    requestBuilder.post(body);
                    Request request = requestBuilder.build();

                    try {
                        Response httpResponse = client.newCall(request).execute();

                        if (httpResponse.body() != null) {
                            String responseText = httpResponse.body().string();
                            Log.d("XXXRESPONSE", responseText);

                            JSONObject jsonResponse = new JSONObject(responseText);
                            SourceResponse sourceResponse = new SourceResponse();

                            sourceResponse.setSuccess(true);
                            // All six keys are required; a missing one throws inside the try and
                            // yields an empty response.
                            sourceResponse.put("hash", jsonResponse.getString("hash"));
                            sourceResponse.put("hash_yedek", jsonResponse.getString("hash_yedek"));
                            sourceResponse.put("site", jsonResponse.getString("site"));
                            sourceResponse.put("site_yedek", jsonResponse.getString("site_yedek"));
                            sourceResponse.put("site_mp4", jsonResponse.getString("site_mp4"));
                            sourceResponse.put("site_mp4_yedek", jsonResponse.getString("site_mp4_yedek"));

                            return Single.just(sourceResponse);
                        }

                        return Single.just(new SourceResponse());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return Single.just(new SourceResponse());
                    }
                }
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        })).subscribeOn(io.reactivex.schedulers.Schedulers.io()).onErrorReturn((io.reactivex.functions.Function<Throwable, SourceResponse>) throwable -> {
            throwable.printStackTrace();
            return new SourceResponse();
        });
    }

    /**
     * Chains fetchConfig, then requestDownloadLinks, then a GET to the conversion site.
     * useBackupHash selects "hash_yedek" over "hash". Every failure path ends in an empty
     * SourceResponse rather than an error.
     */
    private static Single<SourceResponse> requestStreamUrl(String videoId, MediaKind kind, boolean useBackupHash) {
        return fetchConfig().flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<SourceResponse, Single>) sourceResponse -> {
            return requestDownloadLinks(sourceResponse);
        })).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<SourceResponse, io.reactivex.SingleSource>) sourceResponse -> {
            try {
                if (!sourceResponse.success) {
                    logError("DownResponse is not success");
                    return Single.just(new SourceResponse());
                } else {
                    OkHttpClient client = createHttpClient(false);
                    String site;
                    String mediaType;

                    // Audio uses "site" with no type parameter; any other kind uses "site_mp4" and
                    // appends "&type=mp4".
                    if (kind == MediaKind.AUDIO_STREAM) {
                        site = sourceResponse.get("site");
                        mediaType = "";
                    } else {
                        site = sourceResponse.get("site_mp4");
                        mediaType = "&type=mp4";
                    }

                    String hash = useBackupHash ? sourceResponse.get("hash_yedek") : sourceResponse.get("hash");
                    // The whole watch URL is encoded so its own "?" and "=" do not split the outer
                    // query string.
                    String url = URLEncoder.encode("https://www.youtube.com/watch?v=" + videoId, "UTF-8");

                    String requestUrl = String.format(site + "fetch?v=%s&%s%s", url, hash, mediaType);
                    logError("URL IS=>" + requestUrl);

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(requestUrl);
                    requestBuilder.get();
                    Request request = requestBuilder.build();

                    try {
                        Response httpResponse = client.newCall(request).execute();

                        if (httpResponse.body() != null) {
                            String responseText = httpResponse.body().string();
                            Log.d("XXXRESPONSE", responseText);

                            JSONObject jsonResponse = new JSONObject(responseText);
                            SourceResponse response = new SourceResponse();

                            // Every field gets a default when absent, so downloadAudio can read
                            // them all. ready is stored as 1 or 0 instead of a boolean.
                            response.put("status", jsonResponse.has("status") ? jsonResponse.getString("status") : "");
                            response.put("step_id", jsonResponse.has("step_id") ? jsonResponse.getString("step_id") : "");
                            response.put("url", jsonResponse.has("url") ? jsonResponse.getString("url") : "");
                            response.put("video_url", jsonResponse.has("video_url") ? jsonResponse.getString("video_url") : "");
                            response.put("step_progress", jsonResponse.has("step_progress") ? jsonResponse.getInt("step_progress") : 0);
                            response.put("progress", jsonResponse.has("progress") ? jsonResponse.getInt("progress") : 0);
                            response.put("ready", jsonResponse.has("ready") ? jsonResponse.getBoolean("ready") ? 1 : 0 : 0);
                            response.put("message", jsonResponse.has("message") ? jsonResponse.getString("message") : "");
                            response.put("timeout", jsonResponse.has("timeout") ? jsonResponse.getInt("timeout") : 0);

                            logError("status=>" + response.get("status") + " | step=>" +
                                    response.get("step_id") + " | progress=>" +
                                    response.getInt("progress") + " | step_progress=>" +
                                    response.getInt("step_progress"));

                            // Retries once with the backup hash when the message mentions
                            // "disabled". The retry passes true, so it cannot recurse again. It
                            // re-runs fetchConfig, which hits the cache, and requestDownloadLinks.
                            if (!useBackupHash && response.get("message").contains("disabled")) {
                                return requestStreamUrl(videoId, kind, true);
                            } else {
                                return Single.just(response);
                            }
                        }

                        return Single.just(new SourceResponse());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return Single.just(new SourceResponse());
                    }
                }
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        })).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Subscribes on the main thread because DownloadTask creates a WebView there; downstream work
     * is moved back to the IO scheduler.
     */
    private static Single<MediaItem> startDownloadTask(Extractor extractor, Context context, MediaItem item, MediaKind kind, PlayerCallbacks.ProgressListener listener) {
        return Single.fromPublisher(new DownloadTask(context, listener, kind, extractor, item)).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).observeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Each pass calls requestStreamUrl again. Passes that only wait leave done false, so
     * repeatUntil polls again, and only a done.set(true) branch or FallbackErrorHandler ends the
     * loop.
     */
    public static Single<MediaItem> downloadAudio(Context context, MediaItem item, MediaKind kind, PlayerCallbacks.ProgressListener listener) {
        AtomicBoolean done = new AtomicBoolean(false);

        return requestStreamUrl(item.getUrl(), kind, false).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<SourceResponse, io.reactivex.SingleSource>) response -> {
            try {
                if (response.get("status") != null) {
                    if (response.get("status").equalsIgnoreCase("ok")) {
                        // Finished when step_id is "done" or the ready flag is 1.
                        if (response.get("step_id").equalsIgnoreCase("done") || response.getInt("ready") > 0) {
                            logError("success url:" + response.get("url"));
                            logError("success video_url:" + response.get("video_url"));

                            done.set(true);
                            // Stage 4 reports the server's overall progress value.
                            listener.onProgress(4, response.getInt("progress"));

                            if (kind == MediaKind.AUDIO_STREAM) {
                                item.getAudioItems().add(new AudioItem(String.format("https:%s", response.get("url")), AudioFormat.MP3, 250, "record"));
                            } else {
                                item.getVideoItems().add(new VideoItem(String.format("https:%s", response.get("video_url")), AudioFormat.MPEG_4, "800x600"));
                            }

                            return Single.just(item);
                        } else if (response.get("step_id").equalsIgnoreCase("converting") || response.get("step_id").equalsIgnoreCase("fetching_information")) {
                            logWarning("converting, step_progress:" + response.getInt("step_progress") + ", will wait " + response.getInt("timeout") + " sec");
                            // Blocks the IO thread for timeout seconds. When the server sends no
                            // timeout the default is 0, so the next poll starts immediately.
                            Thread.sleep(response.getInt("timeout") * 1000);

                            listener.onProgress(3, response.getInt("step_progress"));
                            return Single.just(item);
                        }

                        // An unknown step under an "ok" status stops polling and reports -1.
                        logError("step_id is undefined, will finish progress [" + response.get("step_id") + "]");
                        done.set(true);
                        listener.onProgress(-1, response.getInt("progress"));
                        return Single.just(item);
                    }

                    // "timeout", "queued" and "downloading" all wait the given seconds and report
                    // stage 1 with step_progress, whichever step_id comes back.
                    if (response.get("status").equalsIgnoreCase("timeout") || response.get("status").equalsIgnoreCase("queued") || response.get("status").equalsIgnoreCase("downloading")) {
                        if (response.get("step_id").equalsIgnoreCase("waiting_for_worker")) {
                            logWarning("waiting for worker, will wait " + response.getInt("timeout") + " sec");
                            Thread.sleep(response.getInt("timeout") * 1000);

                            listener.onProgress(1, response.getInt("step_progress"));
                            return Single.just(item);
                        } else if (response.get("step_id").equalsIgnoreCase("in_queue") || response.get("step_id").equalsIgnoreCase("fetching_information")) {
                            logWarning("waiting in queue, will wait " + response.getInt("timeout") + " sec");
                            Thread.sleep(response.getInt("timeout") * 1000);

                            listener.onProgress(1, response.getInt("step_progress"));
                            return Single.just(item);
                        }

                        logWarning("waiting in queue, will wait " + response.getInt("timeout") + " sec");
                        Thread.sleep(response.getInt("timeout") * 1000);

                        listener.onProgress(1, response.getInt("step_progress"));
                        return Single.just(item);
                    } else if (response.get("status").equalsIgnoreCase("error")) {
                        // Both error branches behave the same: polling stops with -1 and no source
                        // is added, so the outer loop counts "record" as a failed attempt.
                        if (response.get("message").contains("60 minutes")) {
                            logError("status is error, will finish progress [" + response.get("status") + "]");
                            done.set(true);
                            listener.onProgress(-1, response.getInt("progress"));
                            return Single.just(item);
                        }

                        logError("status is error, will try alternative [" + response.get("status") + "]");
                        done.set(true);
                        listener.onProgress(-1, response.getInt("progress"));
                        return Single.just(item);
                    } else {
                        logError("status is undefined, will finish progress [" + response.get("status") + "]");
                        done.set(true);
                        listener.onProgress(-1, response.getInt("progress"));
                        return Single.just(item);
                    }
                } else {
                    // A null status also stops polling with -1.
                    logError("status is null, will finish progress");
                    done.set(true);
                    listener.onProgress(-1, response.getInt("progress"));
                    return Single.just(item);
                }
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        })).onErrorReturn(new FallbackErrorHandler(done, listener, item)).repeatUntil(done::get).lastOrError();
    }

    /**
     * Logs at debug level, but under the same tag that logWarning and logError use.
     */
    public static void logInfo(String message) {
        Log.d("XXXResponse", message);
    }

    // Rethrows checked exceptions from the stream lambdas without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast is unchecked and the original throwable is thrown
        // as is. The RuntimeException return type lets callers write "throw rethrow(t)" to satisfy
        // the compiler.
        throw (T) thrown;
    }
}
