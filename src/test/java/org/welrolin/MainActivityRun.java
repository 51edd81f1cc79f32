/*
 * Boots MainActivity under Robolectric, finishes the service start it requested, then prints three
 * things. It prints the loaded page URL, the foreground notification's title, text and button
 * titles, and whether the media session is active and playing, as RecordingMediaSession captured
 * them.
 */
package org.welrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's run command, not a test: starts MainActivity under Robolectric, this app's host here,
 * and prints what a person would see. Surefire's default run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMediaSession.class)
public class MainActivityRun {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent starts the activity the way a tap on the app icon would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ViewGroup content = Robolectric.buildActivity(MainActivity.class, launch).setup().get().findViewById(android.R.id.content);
        // Robolectric records the service start without carrying it out: the host's part is to create the service.
        Robolectric.buildService(MusicDLPlaybackService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id the service posts its foreground notification under;
        // MusicDLPlaybackServiceTest asserts the same id.
        Notification notification = shadowOf(manager).getNotification(1);
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            buttons.append(" [").append(action.title).append(']');
        }
        // The shadow's constructor hook leaves the most recently built MediaSession here, which is
        // the one made during the service's create.
        RecordingMediaSession session = RecordingMediaSession.last;
        System.out.println("Page: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        System.out.println("Notification: title '" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "', text '" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "', buttons" + buttons);
        // Only STATE_PLAYING prints "playing"; every other state prints "paused".
        System.out.println("Media session: " + (session.active ? "active" : "inactive") + ", "
                + (session.state.getState() == PlaybackState.STATE_PLAYING ? "playing" : "paused"));
    }
}
