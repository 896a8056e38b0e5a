/*
 * Builds a Retrofit service over the shared Downloader OkHttp client, with Gson conversion and
 * RxJava2 return types, and exposes it through the static service field. init must run before any
 * call, because service and instance stay null until then. Static helpers wrap some endpoints:
 * suggestions are moved to the IO and main threads, and download requests notify a progress
 * listener when they start. Download reports are packed into a flat string map.
 */
package app.milevex.api;

import aab.descargarmusica.api.response.StreamInfo;
import app.milevex.api.models.RatingData;
import app.milevex.api.models.config.ConfigModel;
import app.milevex.api.response.ApiResult;
import app.milevex.network.Downloader;
import app.milevex.player.callback.PlayerCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The app's API server. */
public class ApiClient {

    /**
     * Relative paths resolve against the base URL given to init, which Retrofit requires to end
     * with a slash.
     */
    public interface Service {
        @GET("config")
        Single<ConfigModel> getConfig();

        @GET("streams/{id}")
        Single<StreamInfo> getStreamInfo(@Path("id") String id);

        @GET("rating")
        Single<RatingData> getRating(@Query("lang") String lang);

        @GET("suggestions")
        Single<List<String>> getSuggestions(@Query("q") String query, @Query("lang") String lang);

        @POST("download")
        Observable<ApiResult> requestDownload(@Body Map<String, String> request);

        @POST("report")
        Completable reportDownload(@Body Map<String, String> report);
    }

    /**
     * Null until init. Callers such as EntryActivity use it directly and choose their own
     * schedulers.
     */
    public static Service service;
    private static ApiClient instance;

    public static void init(String baseUrl) {
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(Downloader.getInstance().getClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
        instance = new ApiClient();
    }

    /** Search suggestions for the query, delivered on the main thread. */
    public static Single<List<String>> getSuggestions(String query, String lang) {
        return service.getSuggestions(query, lang)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static ApiClient getInstance() {
        return instance;
    }

    /** Asks the server for the media URL of an item; the listener hears "preparing" when it starts. */
    public static Observable<ApiResult> requestDownload(Map<String, String> request, PlayerCallbacks.ProgressListener listener) {
        // No schedulers are applied here, unlike getSuggestions, so the caller picks the threads.
        // The listener is called on the subscribing thread each time the Observable is subscribed,
        // with the arguments 2 and 0.
        return service.requestDownload(request).doOnSubscribe(d -> listener.onProgress(2, 0));
    }

    public Completable reportDownload(String packageName, String extractorName, String url, String title, String album,
                                      String artist, String finishUrl, int duration) {
        // Every value is sent as a string; duration is turned into text, so 215 becomes "215".
        HashMap<String, String> report = new HashMap<>();
        report.put("package", packageName);
        report.put("extractor", extractorName);
        // The url argument goes under the key "id", and finishUrl goes under "url".
        report.put("id", url);
        report.put("title", title);
        report.put("album", album);
        report.put("artist", artist);
        report.put("url", finishUrl);
        report.put("duration", String.valueOf(duration));
        return service.reportDownload(report);
    }
}
