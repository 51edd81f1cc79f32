/*
 * Drives the playback service through each input it accepts and checks each output it controls.
 * Setup launches MainActivity and creates the service from the start intent the activity queued,
 * so every test shares one WebView, one service and the media session the shadow captured. The
 * inputs are the page bridge, the static updatePlayback call, the notification button and swipe
 * intents, the media session callbacks and a periodic poll of the page. The outputs are the
 * notification, the session's metadata and state, the wake lock, and JavaScript calls back into
 * the page.
 */
package org.welrolin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMediaSession.class)
public class MusicDLPlaybackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private WebView webView;
    private ServiceController<MusicDLPlaybackService> service;
    private RecordingMediaSession session;
    /**
     * Creation uses id 1; send pre-increments, so every later command gets a fresh, higher id.
     */
    private int startId = 1;

    @Before
    public void startFromMainActivity() {
        ViewGroup content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        webView = (WebView) content.getChildAt(0);
        service = Robolectric.buildService(MusicDLPlaybackService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, startId);
        // Read right after the service is created, so it names the session built during that
        // create.
        session = RecordingMediaSession.last;
    }

    @Test
    public void startShowsForegroundControlsWithActiveSessionAndWakeLock() {
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("music_dl_playback", notification.getChannelId());
        NotificationChannel channel = notifications.getNotificationChannel("music_dl_playback");
        assertEquals("Playback", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The order matters: index 1 is the play/pause toggle that assertShown and the button
        // tests read.
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), buttons(notification()));
        assertTrue(session.active);
        assertEquals(PlaybackState.STATE_PLAYING, session.state.getState());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pageReportUpdatesNotificationSessionAndWakeLock() throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("MusicDLNativePlayback");
        Method update = bridge.getClass().getMethod("updatePlayback",
                String.class, String.class, String.class, long.class, long.class, boolean.class);
        // setAccessible lets the reflective call through even when the bridge's class is not
        // public to this package.
        update.setAccessible(true);
        // 9000 never appears in the expectations: duration and position are both expected to be
        // 5000, false means paused, and the whitespace-only artist leaves the album as the
        // notification text.
        update.invoke(bridge, "Song", " ", "Album", 9000L, 5000L, false);
        assertShown("Song", "Album", "Play");
        assertEquals("Song", session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(5000L, session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PAUSED, session.state.getState());
        assertEquals(5000L, session.state.getPosition());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Here the zero duration does not cap the 1200 position, title and artist are expected
        // trimmed, and the null album becomes an empty string in metadata.
        MusicDLPlaybackService.updatePlayback(app, true, "  Other ", " Artist ", null, 1200L, 0L);
        assertShown("Other", "Artist", "Pause");
        assertEquals("", session.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(PlaybackState.STATE_PLAYING, session.state.getState());
        assertEquals(1200L, session.state.getPosition());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notificationButtonsAndSwipeSendPageCalls() {
        Notification notification = notification();
        send(notification.actions[0].actionIntent);
        assertPageCall("'previous'");
        send(notification.actions[1].actionIntent);
        assertPageCall("'pause'");
        send(notification.actions[2].actionIntent);
        assertPageCall("'next'");
        // Pausing flips the middle button to Play, so the rebuilt notification's button sends
        // 'play'; the earlier notification object still holds the old actions.
        MusicDLPlaybackService.updatePlayback(app, false, "Song", "", "", 0L, 0L);
        send(notification().actions[1].actionIntent);
        assertPageCall("'play'");

        // The swipe reuses the first notification's delete intent. The page is told to stop, and
        // the 399 ms and 1 ms steps pin the service's self-stop to exactly 400 ms later.
        send(notification.deleteIntent);
        assertPageCall("'stop'");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(399));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void mediaSessionControlsSendPageCalls() {
        MediaSession.Callback controls = session.callback;
        controls.onPlay();
        assertPageCall("'play'");
        controls.onPause();
        assertPageCall("'pause'");
        controls.onStop();
        assertPageCall("'stop'");
        controls.onSkipToNext();
        assertPageCall("'next'");
        controls.onSkipToPrevious();
        assertPageCall("'previous'");
        controls.onSeekTo(1500L);
        assertPageCall("'seek',1500");
        controls.onSeekTo(-5L);
        // A negative seek target of -5 reaches the page as 0.
        assertPageCall("'seek',0");
    }

    @Test
    public void stopPlaybackEndsServiceNotificationSessionAndWakeLock() {
        MusicDLPlaybackService.stopPlayback(app);
        assertEquals(MusicDLPlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopPlayback only records a stop request under Robolectric; destroy is what runs
        // onDestroy and tears down the notification, session and wake lock.
        service.destroy();
        assertNull(notification());
        assertTrue(session.released);
        assertFalse(session.active);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void refreshAsksThePageAndAppliesItsState() {
        // One idle second lets the periodic poll run, and it asks the page for its state through
        // evaluateJavascript.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.musicDlPlaybackInfo()"));
        ValueCallback<String> answer = shadowOf(webView).getLastEvaluatedJavascriptCallback();

        // The empty album leaves the artist as the text, and false shows Play.
        answer.onReceiveValue("{\"playing\":false,\"title\":\"Song\",\"artist\":\"Band\",\"album\":\"\",\"positionMs\":3000,\"durationMs\":60000}");
        assertShown("Song", "Band", "Play");
        assertEquals(PlaybackState.STATE_PAUSED, session.state.getState());
        assertEquals(3000L, session.state.getPosition());

        // A quoted JSON string, which is the form evaluateJavascript returns when the page answers
        // with a string, must be unwrapped and parsed the same way; the empty artist lets the
        // album become the text.
        answer.onReceiveValue(JSONObject.quote("{\"playing\":true,\"title\":\"Next\",\"artist\":\"\",\"album\":\"Record\",\"positionMs\":0,\"durationMs\":1000}"));
        assertShown("Next", "Record", "Pause");
        assertEquals(PlaybackState.STATE_PLAYING, session.state.getState());

        // Both a null answer and an unparsable one are expected to be ignored, leaving the last
        // state on screen.
        answer.onReceiveValue("null");
        answer.onReceiveValue("not json");
        assertShown("Next", "Record", "Pause");

        service.destroy();
        // An answer arriving after destroy must not post the notification again.
        answer.onReceiveValue("{\"playing\":true,\"title\":\"Late\"}");
        assertNull(notification());
    }

    private Notification notification() {
        return shadowOf(notifications).getNotification(1);
    }

    private void assertShown(String title, String text, String playPause) {
        Notification notification = notification();
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(playPause, buttons(notification).get(1));
    }

    private static List<String> buttons(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private void send(PendingIntent pendingIntent) {
        // withIntent swaps the intent the controller delivers, so each pending intent reaches
        // onStartCommand as if the system had sent it.
        service.withIntent(shadowOf(pendingIntent).getSavedIntent()).startCommand(0, ++startId);
    }

    private void assertPageCall(String arguments) {
        // Page calls are expected to be posted to the main looper, so it is drained before the
        // last evaluated script is read.
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.musicDlTaskbarControl(" + arguments + ")"));
    }
}
