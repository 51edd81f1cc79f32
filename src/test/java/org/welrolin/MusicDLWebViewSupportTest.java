/*
 * Checks that the focus helper keeps searching a view tree for a WebView, retrying every 250 ms,
 * and gives up after 24 tries. Setup shows an empty FrameLayout and starts the helper on it, so
 * its first look finds nothing, and each test adds a WebView later.
 */
package org.welrolin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicDLWebViewSupportTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void showEmptyTree() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        MusicDLWebViewSupport.focusWebViewWhenReady(root);
    }

    @Test
    public void webViewAddedLaterIsFoundOnRetryAndGivenTheBridge() {
        WebView webView = new WebView(activity);
        // Added after the helper's first look, so only a later retry can find it.
        root.addView(webView);
        assertNull(shadowOf(webView).getJavascriptInterface("MusicDLNativePlayback"));
        // A single 250 ms step is enough for the next retry to find the view, attach the bridge,
        // allow media playback without a gesture and make it focusable.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotNull(shadowOf(webView).getJavascriptInterface("MusicDLNativePlayback"));
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(webView.isFocusable() && webView.isFocusableInTouchMode());
    }

    @Test
    public void retriesStopAfterTwentyFourTries() {
        // 24 steps of 250 ms use up every retry, so a WebView added afterwards is never found,
        // even after another second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(24 * 250));
        WebView webView = new WebView(activity);
        root.addView(webView);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(webView).getJavascriptInterface("MusicDLNativePlayback"));
    }
}
