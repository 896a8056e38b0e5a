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

import f.a.q;
import f.a.w.c_2;

import g.a0;
import g.b0;
import g.c0;
import g.f0;
import g.h0.a;
import g.h_2;
import g.k;
import g.v;
import g.x;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AudioSourceManager {
    private static v JSON_MEDIA_TYPE = v.a("application/json; charset=utf-8");
    private static Locale SYSTEM_LOCALE = Resources.getSystem().getConfiguration().locale;

    public static x createHttpClient(boolean redirectMode) {
        k.a builder = new k.a(k.h);
        builder.a(true);
        builder.a(f0.TLS_1_2, f0.TLS_1_1, f0.TLS_1_0);
        builder.a(h_2.s, h_2.u, h_2.l, h_2.o, h_2.n, h_2.q, h_2.r, h_2.m, h_2.p, h_2.g, h_2.f, h_2.i);
        k spec = builder.a();

        x.b clientBuilder = new x.b();
        clientBuilder.a(Arrays.asList(spec, k.i));

        if (redirectMode) {
            clientBuilder.b(chain -> {
                logWarning("redirect: " + chain.e().g().toString());
                return chain.a(chain.e());
            });
        } else {
            a loggingInterceptor = new a();
            loggingInterceptor.a(a.a_2.BODY);
            clientBuilder.a(loggingInterceptor);
        }

        return clientBuilder.a();
    }

    public static q<MediaItem> resolveAudioSource(Context context, MediaItem item, MediaKind kind, PlayerCallbacks.ProgressListener listener) {
        AtomicInteger attempt = new AtomicInteger(0);
        AtomicBoolean done = new AtomicBoolean(false);

        return q.a(item).a((f.a.w.e_2) (input -> {
            Extractor extractor;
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
                    return ApiClient.requestDownload(AppContext.buildRequest(kind, item.getUrl(), !extractor.directLink), listener).a().c(response -> {
                        return new ApiResult();
                    }).a((f.a.w.e_2) ((f.a.w.e_2<ApiResult, f.a.s>) result -> {
                        if (result.success && result.action.equals("download")) {
                            if (kind == MediaKind.AUDIO_STREAM) {
                                item.getAudioItems().add(new AudioItem(result.url, AudioFormat.MP3, 250, "api"));
                            } else {
                                item.getVideoItems().add(new VideoItem(result.url, AudioFormat.MPEG_4, "800x600"));
                            }

                            listener.onProgress(4, 100);
                        }
                        return q.a(item);
                    }));
                } else if (extractor.name.equals("record")) {
                    return downloadAudio(context, item, kind, listener);
                } else {
                    return startDownloadTask(extractor, context, item, kind, listener);
                }
            }

            return q.a(item);
        })).b(new ExtractorResultHandler(attempt, kind, done, item))
                .c(new DownloadErrorHandler(done, listener, item))                .a((c_2) done::get).a();
    }

    public static void logWarning(String s1) {
        Log.w("XXXResponse", s1);
    }

    static void logDebug(String s1) {
        Log.d("AUDIO_SOURCE_MANAGER", s1);
    }

    public static void logError(String s1) {
        Log.e("XXXResponse", s1);
    }

    private static q<SourceResponse> fetchConfig() {
        if (AppContext.getInstance().cachedSource != null) {
            return q.a(AppContext.getInstance().cachedSource);
        }

        return q.a(1).a((f.a.w.e_2) (integer -> {
            try {
                x client = createHttpClient(false);
                JSONObject json = new JSONObject();

                json.put("display_name", SYSTEM_LOCALE.getDisplayName(new Locale("en")));
                json.put("passme", Integer.valueOf(AppContext.getInstance().config.appInfo.passCode));
                json.put("package", AppContext.getInstance().config.appInfo.packageName);
                json.put("versionName", AppContext.getInstance().config.appInfo.versionName);

                b0 body = b0.a(JSON_MEDIA_TYPE, json.toString());
                a0.a requestBuilder = new a0.a();

                requestBuilder.b(AppContext.getInstance().config.appInfo.apiUrl);
                requestBuilder.a(body);
                a0 request = requestBuilder.a();

                try {
                    c0 response = client.a(request).d();

                    if (response.d() != null) {
                        String responseBody = response.d().l();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        SourceResponse sourceResponse = new SourceResponse();

                        sourceResponse.setSuccess(true);
                        sourceResponse.put("downUrl", jsonResponse.getString("downUrl"));
                        sourceResponse.put("zamankontrol", jsonResponse.getString("zamankontrol"));
                        sourceResponse.put("arabulpasskoy", jsonResponse.getString("arabulpasskoy"));
                        sourceResponse.put("birpassbk1", jsonResponse.getString("birpassbk1"));
                        sourceResponse.put("fbiprepass2", jsonResponse.getString("fbiprepass2"));

                        AppContext.getInstance().cachedSource = sourceResponse;
                        return q.a(sourceResponse);
                    }

                    return q.a(new SourceResponse());
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return q.a(new SourceResponse());
                }
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        })).b(f.a.a0.a.b()).c((f.a.w.e_2<Throwable, SourceResponse>) throwable -> {
            throwable.printStackTrace();
            return new SourceResponse();
        });
    }

    private static q<SourceResponse> requestDownloadLinks(SourceResponse response) {
        return q.a(1).a((f.a.w.e_2) (integer -> {
            try {
                if (!response.success) {
                    logError("TubResponse is not success");
                    return q.a(new SourceResponse());
                } else {
                    x client = createHttpClient(false);
                    JSONObject json = new JSONObject();

                    json.put("PackageSHA2048key", "com.example.app");
                    json.put("Primerdifpass1", response.get("birpassbk1"));
                    json.put("Secpass2key", response.get("fbiprepass2"));

                    b0 body = b0.a(JSON_MEDIA_TYPE, json.toString());
                    a0.a requestBuilder = new a0.a();

                    requestBuilder.b(response.get("downUrl"));
                    requestBuilder.a(body);
                    a0 request = requestBuilder.a();

                    try {
                        c0 responseBody = client.a(request).d();

                        if (responseBody.d() != null) {
                            String responseText = responseBody.d().l();
                            Log.d("XXXRESPONSE", responseText);

                            JSONObject jsonResponse = new JSONObject(responseText);
                            SourceResponse sourceResponse = new SourceResponse();

                            sourceResponse.setSuccess(true);
                            sourceResponse.put("hash", jsonResponse.getString("hash"));
                            sourceResponse.put("hash_yedek", jsonResponse.getString("hash_yedek"));
                            sourceResponse.put("site", jsonResponse.getString("site"));
                            sourceResponse.put("site_yedek", jsonResponse.getString("site_yedek"));
                            sourceResponse.put("site_mp4", jsonResponse.getString("site_mp4"));
                            sourceResponse.put("site_mp4_yedek", jsonResponse.getString("site_mp4_yedek"));

                            return q.a(sourceResponse);
                        }

                        return q.a(new SourceResponse());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return q.a(new SourceResponse());
                    }
                }
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        })).b(f.a.a0.a.b()).c((f.a.w.e_2<Throwable, SourceResponse>) throwable -> {
            throwable.printStackTrace();
            return new SourceResponse();
        });
    }

    private static q<SourceResponse> requestStreamUrl(String videoId, MediaKind kind, boolean useBackupHash) {
        return fetchConfig().a((f.a.w.e_2) ((f.a.w.e_2<SourceResponse, q>) sourceResponse -> {
            return requestDownloadLinks(sourceResponse);
        })).a((f.a.w.e_2) ((f.a.w.e_2<SourceResponse, f.a.s>) sourceResponse -> {
            try {
                if (!sourceResponse.success) {
                    logError("DownResponse is not success");
                    return q.a(new SourceResponse());
                } else {
                    x client = createHttpClient(false);
                    String site;
                    String mediaType;

                    if (kind == MediaKind.AUDIO_STREAM) {
                        site = sourceResponse.get("site");
                        mediaType = "";
                    } else {
                        site = sourceResponse.get("site_mp4");
                        mediaType = "&type=mp4";
                    }

                    String hash = useBackupHash ? sourceResponse.get("hash_yedek") : sourceResponse.get("hash");
                    String url = URLEncoder.encode("https://www.youtube.com/watch?v=" + videoId, "UTF-8");

                    String requestUrl = String.format(site + "fetch?v=%s&%s%s", url, hash, mediaType);
                    logError("URL IS=>" + requestUrl);

                    a0.a requestBuilder = new a0.a();
                    requestBuilder.b(requestUrl);
                    requestBuilder.b();
                    a0 request = requestBuilder.a();

                    try {
                        c0 responseBody = client.a(request).d();

                        if (responseBody.d() != null) {
                            String responseText = responseBody.d().l();
                            Log.d("XXXRESPONSE", responseText);

                            JSONObject jsonResponse = new JSONObject(responseText);
                            SourceResponse response = new SourceResponse();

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

                            if (!useBackupHash && response.get("message").contains("disabled")) {
                                return requestStreamUrl(videoId, kind, true);
                            } else {
                                return q.a(response);
                            }
                        }

                        return q.a(new SourceResponse());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return q.a(new SourceResponse());
                    }
                }
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        })).b(f.a.a0.a.b());
    }

    private static q<MediaItem> startDownloadTask(Extractor extractor, Context context, MediaItem item, MediaKind kind, PlayerCallbacks.ProgressListener listener) {
        return q.a(new DownloadTask(context, listener, kind, extractor, item)).b(f.a.t.b.a.a()).a(f.a.a0.a.b());
    }

    public static q<MediaItem> downloadAudio(Context context, MediaItem item, MediaKind kind, PlayerCallbacks.ProgressListener listener) {
        AtomicBoolean done = new AtomicBoolean(false);

        return requestStreamUrl(item.getUrl(), kind, false).a((f.a.w.e_2) ((f.a.w.e_2<SourceResponse, f.a.s>) response -> {
            try {
                if (response.get("status") != null) {
                    if (response.get("status").equalsIgnoreCase("ok")) {
                        if (response.get("step_id").equalsIgnoreCase("done") || response.getInt("ready") > 0) {
                            logError("success url:" + response.get("url"));
                            logError("success video_url:" + response.get("video_url"));

                            done.set(true);
                            listener.onProgress(4, response.getInt("progress"));

                            if (kind == MediaKind.AUDIO_STREAM) {
                                item.getAudioItems().add(new AudioItem(String.format("https:%s", response.get("url")), AudioFormat.MP3, 250, "record"));
                            } else {
                                item.getVideoItems().add(new VideoItem(String.format("https:%s", response.get("video_url")), AudioFormat.MPEG_4, "800x600"));
                            }

                            return q.a(item);
                        } else if (response.get("step_id").equalsIgnoreCase("converting") || response.get("step_id").equalsIgnoreCase("fetching_information")) {
                            logWarning("converting, step_progress:" + response.getInt("step_progress") + ", will wait " + response.getInt("timeout") + " sec");
                            Thread.sleep(response.getInt("timeout") * 1000);

                            listener.onProgress(3, response.getInt("step_progress"));
                            return q.a(item);
                        }

                        logError("step_id is undefined, will finish progress [" + response.get("step_id") + "]");
                        done.set(true);
                        listener.onProgress(-1, response.getInt("progress"));
                        return q.a(item);
                    }

                    if (response.get("status").equalsIgnoreCase("timeout") || response.get("status").equalsIgnoreCase("queued") || response.get("status").equalsIgnoreCase("downloading")) {
                        if (response.get("step_id").equalsIgnoreCase("waiting_for_worker")) {
                            logWarning("waiting for worker, will wait " + response.getInt("timeout") + " sec");
                            Thread.sleep(response.getInt("timeout") * 1000);

                            listener.onProgress(1, response.getInt("step_progress"));
                            return q.a(item);
                        } else if (response.get("step_id").equalsIgnoreCase("in_queue") || response.get("step_id").equalsIgnoreCase("fetching_information")) {
                            logWarning("waiting in queue, will wait " + response.getInt("timeout") + " sec");
                            Thread.sleep(response.getInt("timeout") * 1000);

                            listener.onProgress(1, response.getInt("step_progress"));
                            return q.a(item);
                        }

                        logWarning("waiting in queue, will wait " + response.getInt("timeout") + " sec");
                        Thread.sleep(response.getInt("timeout") * 1000);

                        listener.onProgress(1, response.getInt("step_progress"));
                        return q.a(item);
                    } else if (response.get("status").equalsIgnoreCase("error")) {
                        if (response.get("message").contains("60 minutes")) {
                            logError("status is error, will finish progress [" + response.get("status") + "]");
                            done.set(true);
                            listener.onProgress(-1, response.getInt("progress"));
                            return q.a(item);
                        }

                        logError("status is error, will try alternative [" + response.get("status") + "]");
                        done.set(true);
                        listener.onProgress(-1, response.getInt("progress"));
                        return q.a(item);
                    } else {
                        logError("status is undefined, will finish progress [" + response.get("status") + "]");
                        done.set(true);
                        listener.onProgress(-1, response.getInt("progress"));
                        return q.a(item);
                    }
                } else {
                    logError("status is null, will finish progress");
                    done.set(true);
                    listener.onProgress(-1, response.getInt("progress"));
                    return q.a(item);
                }
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        })).c(new FallbackErrorHandler(done, listener, item)).a((c_2) done::get).a();
    }

    public static void logInfo(String s1) {
        Log.d("XXXResponse", s1);
    }

    // Rethrows checked exceptions from the stream lambdas without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
