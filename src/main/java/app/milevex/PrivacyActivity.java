/*
 * Shows a web page in a WebView under a toolbar. The URL is the config's privacyUrl, or the
 * api_url resource plus "privacy" when the config has none. Up navigation closes the screen, while
 * Back first steps through the WebView's history.
 */
package app.milevex;

import aab.descargarmusica.R;
import app.milevex.api.models.config.ConfigModel;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/** Shows the privacy policy page named by the config. */
public class PrivacyActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        Toolbar toolbar = findViewById(R.id.privacy_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        webView = findViewById(R.id.privacy_web_view);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(privacyUrl());
    }

    private String privacyUrl() {
        ConfigModel config = AppContext.getInstance().config;
        // Any step of the chain may be null, for example when no config was received, so each one
        // is checked before use.
        if (config != null && config.info != null && config.info.privacyUrl != null) {
            return config.info.privacyUrl;
        }
        // The resource is joined without adding a slash, so api_url must end with one for the path
        // to come out right.
        return getString(R.string.api_url) + "privacy";
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and only leaves the screen from the first page loaded.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
