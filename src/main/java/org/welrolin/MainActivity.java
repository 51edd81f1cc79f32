/*
 * Shows the bundled index page in a JavaScript-enabled WebView and ties the playback service to
 * the activity's lifetime, starting it on create and stopping it on destroy.
 */
package org.welrolin;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public final class MainActivity extends Activity {
    /**
     * Loaded from the app's assets; MainActivityTest checks this exact URL and that index.html
     * exists there.
     */
    private static final String PAGE_URL = "file:///android_asset/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        MusicDLWebViewSupport.focusWebViewWhenReady(webView);
        webView.loadUrl(PAGE_URL);
        MusicDLPlaybackService.startPlayback(this);
    }

    @Override
    protected void onDestroy() {
        MusicDLPlaybackService.stopPlayback(this);
        super.onDestroy();
    }
}
