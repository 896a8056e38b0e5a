/*
 * Fills a dialog_rating layout with the heading and body, then makes each child of the stars
 * container clickable. A tap closes the dialog and reports that star's position.
 */
package app.milevex.dialogs;

import aab.descargarmusica.R;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/** Asks for a rating of one to five stars and hands the choice back. */
public class RatingDialog {
    public interface OnRatingListener {
        void onRating(int stars);
    }

    private final Activity activity;
    private final OnRatingListener listener;
    private String heading;
    private String body;

    public RatingDialog(Activity activity, OnRatingListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Heading and body are set as given, so a null shows an empty line rather than hiding it
        // as ConfirmDialog does.
        dialog.setContentView(R.layout.dialog_rating);
        ((TextView) dialog.findViewById(R.id.dialog_heading)).setText(heading);
        ((TextView) dialog.findViewById(R.id.dialog_body)).setText(body);

        ViewGroup stars = dialog.findViewById(R.id.dialog_stars);
        // The star count comes from the layout, not a constant: the first child reports 1, the
        // third reports 3, and so on up to however many children dialog_stars holds.
        for (int i = 0; i < stars.getChildCount(); i++) {
            // Copied into a final local on each pass so every listener captures its own value.
            final int rating = i + 1;
            View star = stars.getChildAt(i);
            star.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onRating(rating);
                }
            });
        }
        // Cancelling with Back or a tap outside closes the dialog without calling the listener.
        dialog.show();
    }
}
