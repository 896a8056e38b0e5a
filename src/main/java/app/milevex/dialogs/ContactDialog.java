/*
 * Builds an input dialog from dialog_input with the contact texts. Send ignores input that is
 * empty after trimming. Otherwise it closes the dialog and hands the text to an e-mail app through
 * a mailto ACTION_SENDTO intent. The subject is the contact-subject format string filled with the
 * app name.
 */
package app.milevex.dialogs;

import aab.descargarmusica.R;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

/** Lets the user write a message and sends it by e-mail to the support address. */
public class ContactDialog {
    private final Activity activity;

    public ContactDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input);
        ((TextView) dialog.findViewById(R.id.dialog_heading)).setText(R.string.dialog_contact_title);
        EditText message = dialog.findViewById(R.id.dialog_input);
        message.setHint(R.string.dialog_contact_hint);
        message.setMinLines(3);

        Button send = dialog.findViewById(R.id.dialog_positive);
        send.setText(R.string.dialog_send);
        send.setOnClickListener(v -> {
            String text = message.getText().toString().trim();
            // Whitespace-only input trims to "" and leaves the dialog open with nothing sent and
            // no message shown.
            if (text.length() == 0) {
                return;
            }
            dialog.dismiss();
            sendMail(text);
        });
        dialog.findViewById(R.id.dialog_negative).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void sendMail(String text) {
        String subject = activity.getString(R.string.dialog_contact_subject, activity.getString(R.string.app_name));
        // Subject and body are put into the mailto query with Uri.encode, so spaces and '&' cannot
        // break it; "a&b c" becomes "a%26b%20c".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.dialog_support_email)
                + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(text)));
        // The same subject and text are also set as extras, for mail apps that read those instead
        // of the URI query.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles mailto, the user only sees a short toast, and the typed text is
            // lost because the dialog is already dismissed.
            Toast.makeText(activity, R.string.dialog_no_app, Toast.LENGTH_SHORT).show();
        }
    }
}
