/*
 * Sets itself as the static instance in onCreate, so getInstance returns null until the
 * application is created. onCreate also gives settings and ApiClient the API base URL, and creates
 * the download folder that LocalMediaUtils scans. The other public fields are left for screens to
 * fill and read.
 */
package app.milevex;

import aab.descargarmusica.R;
import aab.descargarmusica.download.DownloadItem;
import app.milevex.api.ApiClient;
import app.milevex.api.models.config.ConfigModel;
import app.milevex.api.response.SourceResponse;
import app.milevex.model.MediaKind;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

/** The application: holds the loaded config and the state the screens share. */
public class AppContext extends Application {
    private static AppContext instance;

    public ConfigModel config;
    public boolean offlineMode;
    public DownloadItem pendingDownload;
    public SourceResponse cachedSource;
    public Component component;
    public String downloadDir;
    public boolean premium;

    public static class Component {
        public final Settings settings = new Settings();
    }

    public static class Settings {
        public String baseUrl;
    }

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        component = new Component();
        component.settings.baseUrl = getString(R.string.api_url);
        // The folder is "downloads" inside the app's external Music directory; mkdirs does nothing
        // when the folder already exists.
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "downloads");
        dir.mkdirs();
        downloadDir = dir.getAbsolutePath();
        ApiClient.init(getString(R.string.api_url));
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flag 0 asks only for basic package info; a missing package throws
            // NameNotFoundException, which is read as not installed.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the store page of a package. */
    public static void openExternal(Activity activity, String packageName) {
        try {
            // When no app handles the market URI, the store's web page is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** The body of a download request to the API: which item, as what, and whether to convert it. */
    public static HashMap<String, String> buildRequest(MediaKind kind, String url, boolean convert) {
        HashMap<String, String> request = new HashMap<>();
        request.put("id", url);
        // Only AUDIO_STREAM asks for mp3; every other kind, including FILE, asks for mp4. convert
        // is sent as "true" or "false".
        request.put("format", kind == MediaKind.AUDIO_STREAM ? "mp3" : "mp4");
        request.put("convert", String.valueOf(convert));
        return request;
    }
}
