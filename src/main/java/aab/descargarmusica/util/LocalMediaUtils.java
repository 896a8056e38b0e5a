/*
 * Walks a folder tree, sorted by name without regard to case, and turns every file with the wanted
 * extension into a downloaded SearchResult. getDownloaded, getDownloadedVideos and getAll differ
 * only in the folders and extension they pass. rename and delete act on the file path held in
 * localId.
 */
package aab.descargarmusica.util;

import app.milevex.AppContext;
import app.milevex.model.MediaKind;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The music and video files in the download folder and the device's music folder, as list rows. */
public class LocalMediaUtils {

    public static ArrayList<SearchService.SearchResult> getDownloaded(Activity activity) {
        ArrayList<SearchService.SearchResult> results = new ArrayList<>();
        collect(new File(AppContext.getInstance().downloadDir), ".mp3", false, results);
        return results;
    }

    /** Downloaded videos: their path is a URI string, since they are opened in a viewer. */
    public static ArrayList<SearchService.SearchResult> getDownloadedVideos(Activity activity) {
        ArrayList<SearchService.SearchResult> results = new ArrayList<>();
        collect(new File(AppContext.getInstance().downloadDir), ".mp4", true, results);
        return results;
    }

    public static ArrayList<SearchService.SearchResult> getAll(Context context) {
        ArrayList<SearchService.SearchResult> results = new ArrayList<>();
        collect(new File(AppContext.getInstance().downloadDir), ".mp3", false, results);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), ".mp3", false, results);
        return results;
    }

    /** Renames the file to newName, keeping its extension; false when the file could not be renamed. */
    public static boolean rename(Activity activity, String newName, String localId) {
        File file = new File(localId);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Worked: a localId ending "Old Song.mp3" with newName "New" gives "New.mp3" in the same
        // folder; a name without a dot gets no extension.
        File target = new File(file.getParentFile(), newName + (dot >= 0 ? name.substring(dot) : ""));
        return file.renameTo(target);
    }

    /** Deletes the file; false when it was not there or could not be deleted. */
    public static boolean delete(Activity activity, String localId) {
        return new File(localId).delete();
    }

    private static void collect(File dir, String extension, boolean video, ArrayList<SearchService.SearchResult> results) {
        // A missing, unreadable or null folder adds nothing rather than failing.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, extension, video, results);
            } else if (name.toLowerCase().endsWith(extension) && !contains(results, file.getAbsolutePath())) {
                SearchService.SearchResult result = new SearchService.SearchResult();
                result.kind = video ? MediaKind.VIDEO_STREAM : MediaKind.FILE;
                // The title is the name without the extension, so "Song.MP3" gives "Song".
                result.title = name.substring(0, name.length() - extension.length());
                result.localId = file.getAbsolutePath();
                // id is looked up in the "downloads" preferences, keyed by path, and falls back to
                // the path itself.
                result.id = AppContext.getInstance().getSharedPreferences("downloads", Context.MODE_PRIVATE).getString(result.localId, result.localId);
                // Videos get a file URI string; audio keeps the plain path, the same as localId.
                result.path = video ? Uri.fromFile(file).toString() : result.localId;
                result.downloaded = true;
                results.add(result);
            }
        }
    }

    /**
     * Linear search by path over the rows collected so far.
     */
    private static boolean contains(ArrayList<SearchService.SearchResult> results, String localId) {
        for (SearchService.SearchResult result : results) {
            if (localId.equals(result.localId)) {
                return true;
            }
        }
        return false;
    }
}
