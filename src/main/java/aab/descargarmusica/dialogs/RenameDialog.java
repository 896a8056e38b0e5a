/*
 * Builds a title-less dialog from the dialog_input layout, prefilled with any text set beforehand,
 * and passes the trimmed name to the listener when OK is pressed.
 */
package aab.descargarmusica.dialogs;

import aab.descargarmusica.R;

import android.app.Activity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/** Asks for a new name and hands it back. */
public class RenameDialog {
    public interface OnRenameListener {
        void onRename(String name);
    }

    private final Activity activity;
    private final OnRenameListener listener;
    private String text;

    public RenameDialog(Activity activity, OnRenameListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Takes effect only for dialogs shown after this call; a dialog already open keeps its text.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void show() {
        // Nothing is shown for a missing or finishing activity, and the listener is then never
        // called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input);
        ((TextView) dialog.findViewById(R.id.dialog_heading)).setText(R.string.dialog_rename_title);
        EditText input = dialog.findViewById(R.id.dialog_input);
        input.setHint(R.string.dialog_rename_hint);
        input.setSingleLine(true);
        if (text != null) {
            input.setText(text);
            // Places the cursor after the last character of the prefilled name.
            input.setSelection(text.length());
        }

        Button ok = dialog.findViewById(R.id.dialog_positive);
        ok.setText(R.string.dialog_ok);
        ok.setOnClickListener(v -> {
            String name = input.getText().toString().trim();
            // Blank input leaves the dialog open. After trimming, "  Song  " passes as "Song",
            // while "   " does nothing.
            if (name.length() == 0) {
                return;
            }
            dialog.dismiss();
            if (listener != null) {
                listener.onRename(name);
            }
        });
        dialog.findViewById(R.id.dialog_negative).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
