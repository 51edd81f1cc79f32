/*
 * Finds the WebView in an activity's view tree and registers it as the one the playback service
 * controls. It adds a JavaScript bridge through which the page reports its playback state, and
 * gives the WebView focus, retrying until the tree contains one that accepts focus.
 */
package org.welrolin;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public final class MusicDLWebViewSupport {
    /**
     * 24 retries after the first try, 250 ms apart: up to 25 attempts over about 6 seconds.
     */
    private static final int MAX_FOCUS_ATTEMPTS = 24;
    private static final long FOCUS_RETRY_DELAY_MS = 250L;
    /**
     * The last WebView found, read by the playback service for polling and commands.
     */
    private static WebView playbackWebView;

    private MusicDLWebViewSupport() {
    }

    public static void focusWebViewWhenReady(View root) {
        focusWebViewWhenReady(root, MAX_FOCUS_ATTEMPTS);
    }

    /**
     * Searches the whole window from the decor view first, then root itself if that differs. Each
     * attempt that finds a WebView re-registers it and re-adds the bridge; a retry happens only
     * when focus is refused or no WebView exists yet.
     */
    private static void focusWebViewWhenReady(final View root, final int attemptsLeft) {
        View decorView = root.getRootView();
        WebView webView = findWebView(decorView);
        if (webView == null && decorView != root) {
            webView = findWebView(root);
        }
        if (webView != null) {
            playbackWebView = webView;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            webView.addJavascriptInterface(new NativePlaybackBridge(), "MusicDLNativePlayback");
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            if (webView.requestFocus()) {
                return;
            }
        }
        if (attemptsLeft <= 0) {
            return;
        }
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusWebViewWhenReady(root, attemptsLeft - 1);
            }
        }, FOCUS_RETRY_DELAY_MS);
    }

    static WebView getPlaybackWebView() {
        return playbackWebView;
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView webView = findWebView(group.getChildAt(i));
            if (webView != null) {
                return webView;
            }
        }
        return null;
    }

    /**
     * Page scripts call MusicDLNativePlayback.updatePlayback; such calls run on a WebView
     * background thread, so the service posts the update to the main thread.
     */
    private static final class NativePlaybackBridge {
        @JavascriptInterface
        public void updatePlayback(String title, String artist, String album, long positionMs, long durationMs, boolean playing) {
            MusicDLPlaybackService.updateFromWebView(title, artist, album, positionMs, durationMs, playing);
        }

    }
}
