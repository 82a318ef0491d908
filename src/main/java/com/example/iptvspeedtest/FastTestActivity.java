/*
 * Screen that loads the fast.com speed-test page into the layout's WebView as soon as it is
 * created. It keeps no state of its own, and its back button simply finishes the activity,
 * returning to the screen that opened it.
 */
package com.example.iptvspeedtest;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class FastTestActivity extends AppCompatActivity {
    private static final String FAST_URL = "https://fast.com";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_test);
        WebView webViewFast = findViewById(R.id.webViewFast);
        // The test page needs JavaScript; the WebViewClient keeps its navigation inside the view.
        webViewFast.getSettings().setJavaScriptEnabled(true);
        webViewFast.setWebViewClient(new WebViewClient());
        webViewFast.loadUrl(FAST_URL);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }
}
