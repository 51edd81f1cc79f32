/*
 * Follows the activity from launch to destroy in one test. It checks the page URL and its asset,
 * the WebView's JavaScript setting, bridge and focus, the START intent sent to the service, the
 * notification's tap target, and the stop request on destroy.
 */
package org.welrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsPageRegistersWebViewAndStartsPlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset throws if index.html is not packaged, which fails the test through the
        // throws clause.
        app.getAssets().open("index.html").close();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("MusicDLNativePlayback"));
        assertTrue(webView.isFocusableInTouchMode());

        // Robolectric only queues the start request, so the service is built here from that same
        // intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("org.welrolin.MusicDLPlaybackService.START", start.getAction());
        MusicDLPlaybackService service = Robolectric.buildService(MusicDLPlaybackService.class, start).create().startCommand(0, 1).get();
        // Tapping the notification body must reopen MainActivity, so the pending intent's saved
        // target is compared by class name.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(MainActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

        activity.destroy();
        // destroy runs onDestroy, whose stopPlayback call should show up as the next stopped
        // service.
        assertEquals(MusicDLPlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
