/*
 * Checks both storage permissions and, if either is missing, requests them. The caller continues
 * only on true and otherwise waits for the activity's permission result, which comes with the same
 * request code.
 */
package app.milevex.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The storage permission gate in front of the local lists and downloads. */
public class PermissionUtils {
    /**
     * Read and write are always requested together, so one grant covers both lists and downloads.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** True when storage access is granted; otherwise requests it with requestCode and returns false. */
    public static boolean checkPermissions(Activity activity, int requestCode) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // At the first missing permission the whole set is requested, even ones already
                // granted. For example, read granted and write denied still requests both and
                // returns false.
                ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
                return false;
            }
        }
        return true;
    }
}
