/*
 * Loads a single web page into the layout's WebView with scripts allowed, building the page
 * address from the intent extra "id".
 */
package com.mimemex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the live quiz's YouTube video, whose id HomeActivity passes under "id", on its embed page.
 */
public class YoutubeVideoActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_video);

        WebView webView = findViewById(R.id.webView);
        // The embedded player runs on JavaScript, so without this the page would load but not
        // play.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("id") + "?autoplay=1");
    }
}
