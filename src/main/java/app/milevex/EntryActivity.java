/*
 * Launch flow: when the starting intent carries a data URI, the activity hands it to whatever app
 * handles ACTION_VIEW and closes. Otherwise it fetches the remote config on an IO thread and
 * stores it in AppContext. It then moves to MainActivity on the main thread. A failed fetch still
 * reaches MainActivity, only with offlineMode set to true.
 */
package app.milevex;

import app.milevex.api.ApiClient;
import app.milevex.player.MainActivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/** The launcher: loads the config, then opens MainActivity online, or offline without a server; started with a URL, it only opens that. */
public class EntryActivity extends AppCompatActivity {
    /**
     * Held so onDestroy can cancel a config request still in flight, so its callbacks never start
     * MainActivity after this activity is gone.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            try {
                // If no app can open the URI, the exception is only printed and the activity still
                // finishes below.
                startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData()));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            finish();
            return;
        }
        // observeOn moves both callbacks to the main thread, so AppContext is written and
        // MainActivity is started there.
        disposable = ApiClient.service.getConfig().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                config -> {
                    AppContext.getInstance().config = config;
                    // Cleared on success, so an earlier failed attempt in the same process no
                    // longer leaves the app offline.
                    AppContext.getInstance().offlineMode = false;
                    openMain();
                },
                error -> {
                    error.printStackTrace();
                    // AppContext.config is left as it was; screens that read it, such as
                    // PrivacyActivity, check it for null.
                    AppContext.getInstance().offlineMode = true;
                    openMain();
                });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
