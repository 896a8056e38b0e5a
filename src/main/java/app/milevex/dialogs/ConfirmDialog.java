/*
 * Setters collect texts and button options, and show builds a fresh dialog from dialog_confirm on
 * every call, so setters called after show affect only the next dialog. An empty heading, body or
 * hint hides that line, and empty button labels fall back to the yes/no strings. The positive
 * button dismisses the dialog before running the action.
 */
package app.milevex.dialogs;

import aab.descargarmusica.R;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/** A yes/no question that runs an action when the positive button is pressed. */
public class ConfirmDialog {
    private final Activity activity;
    /**
     * May be null; the positive button then only closes the dialog.
     */
    private final Runnable onPositive;
    private String heading;
    private String body;
    private String hint;
    private String positiveLabel;
    private String negativeLabel;
    /**
     * Defaults to false, so unless it is set the dialog ignores Back and taps outside and closes
     * only through its buttons.
     */
    private boolean dismissible;
    /**
     * When false, the negative button is GONE. If dismissible is also false, the positive button
     * is then the only way to close the dialog.
     */
    private boolean negativeVisible = true;

    public ConfirmDialog(Activity activity, Runnable onPositive) {
        this.activity = activity;
        this.onPositive = onPositive;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
    }

    public void setNegativeLabel(String negativeLabel) {
        this.negativeLabel = negativeLabel;
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public void setNegativeVisible(boolean negativeVisible) {
        this.negativeVisible = negativeVisible;
    }

    public void show() {
        // Nothing is shown for a null or finishing activity, and onPositive then never runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setCancelable(dismissible);
        dialog.setCanceledOnTouchOutside(dismissible);

        showText(dialog.findViewById(R.id.dialog_heading), heading);
        showText(dialog.findViewById(R.id.dialog_body), body);
        showText(dialog.findViewById(R.id.dialog_hint), hint);

        Button positive = dialog.findViewById(R.id.dialog_positive);
        positive.setText(isEmpty(positiveLabel) ? activity.getString(R.string.btn_yes) : positiveLabel);
        positive.setOnClickListener(v -> {
            // Dismissed before the action runs, so an action that opens another dialog or finishes
            // the activity does not leave this one on screen.
            dialog.dismiss();
            if (onPositive != null) {
                onPositive.run();
            }
        });

        Button negative = dialog.findViewById(R.id.dialog_negative);
        negative.setText(isEmpty(negativeLabel) ? activity.getString(R.string.btn_no) : negativeLabel);
        negative.setVisibility(negativeVisible ? View.VISIBLE : View.GONE);
        negative.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        // Null or "" hides the view, but a string of spaces still counts as text and is shown.
        view.setVisibility(isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
