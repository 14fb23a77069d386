/*
 * Shows a web chat page inside a WebView. onCreate wires the back button and builds a query-string
 * URL from four values: the JWT passed in the launching Intent, light or dark taken from the
 * system night mode, whether the license is AB Pro or higher, and an opening question. It also
 * installs a WebView client that only writes page events to the log. onResume then turns on
 * JavaScript and loads that URL, so the page loads again each time the activity comes back to the
 * foreground. URLs are passed through withoutToken before logging, so the token value is masked.
 */
package com.tellelio.appliedballistics.spotter;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.tellelio.appliedballistics.ABMobileNavigationBaseActivity;
import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.telradex.common.CTLicenseManager;
import com.telradex.common.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SpotterActivity extends ABMobileNavigationBaseActivity {

    /**
     * Static, so every instance shares it. When it is empty, onCreate replaces it with the
     * spotter_initial string resource, and that value stays in the field for later launches.
     */
    public static String initialQuestion = "How are you?";

    ImageView iv_spotter_back;

    /**
     * Read from the "KEY_JWT" Intent extra and sent percent-encoded as the token parameter.
     */
    String jwt;
    String url;

    WebView wv_spotter;

    public SpotterActivity() {
        super(R.layout.activity_spotter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        iv_spotter_back = findViewById(R.id.iv_spotter_back);
        iv_spotter_back.setOnClickListener(new HapticOnClickListener( v -> finish()));

        wv_spotter = findViewById(R.id.wv_spotter);

        //get data ready
        jwt = intent.getStringExtra("KEY_JWT");
        String theme = "light";

        // Masking with UI_MODE_NIGHT_MASK keeps only the night bits of uiMode, so other mode flags
        // cannot affect the comparison.
        int nightModeFlags = this.getResources().getConfiguration().uiMode &  Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            theme="dark";
        }

        // Goes into the URL as the literal text "true" or "false".
        boolean active = CTLicenseManager.isABProOrGreater();

        if(initialQuestion.isEmpty()) {
            initialQuestion = this.getString(R.string.spotter_initial);
        }
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run. URLEncoder turns spaces into '+', so "How are you?" is sent as "How+are+you%3F".
        try {
            url = "https://spotter.example/?token="+ URLEncoder.encode(jwt,"UTF-8") +
                        "&theme="+ URLEncoder.encode(theme,"UTF-8") +
                        "&hassubscription="+active +
                        "&initialquestion="+URLEncoder.encode(initialQuestion,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Each callback only logs, so load failures are not shown to the user and navigation is
        // not changed.
        wv_spotter.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("WebView", "Page started loading: " + withoutToken(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("WebView", "Page finished loading: " + withoutToken(url));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e("WebView", "Error loading page: " + error.getDescription());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.e("WebView", "HTTP error: " + errorResponse.getStatusCode());
            }
        }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("URL",withoutToken(url));
        // JavaScript is turned on before loadUrl so the page's scripts run on this load too.
        wv_spotter.getSettings().setJavaScriptEnabled(true);
        wv_spotter.loadUrl(url);
    }

    // hides the token before a url is written to the log
    private static String withoutToken(String address) {
        if (address == null) {
            return null;
        }
        // The match runs up to the next '&' or the end, so "...?token=abc.def&theme=dark" becomes
        // "...?token=***&theme=dark" and the other parameters stay readable.
        return address.replaceAll("token=[^&]*", "token=***");
    }
}
