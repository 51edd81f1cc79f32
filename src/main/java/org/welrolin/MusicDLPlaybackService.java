/*
 * Keeps a foreground media-playback service in step with music playing inside a WebView. Static
 * entry points record the latest state in lock-guarded pending fields and, when a service instance
 * exists, forward it to that instance. The instance applies each update on the main thread, first
 * to its own fields and then to the wake lock, the media session and the notification, in that
 * order. Once the service is in the foreground, a one-second loop asks the page for its state
 * through JavaScript. Notification buttons and media-session callbacks go the other way, as
 * JavaScript control calls evaluated in the same WebView.
 */
package org.welrolin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MusicDLPlaybackService extends Service {
    private static final String CHANNEL_ID = "music_dl_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Interval of the polling loop; each tick posts one JavaScript query to the WebView.
     */
    private static final long PLAYBACK_REFRESH_MS = 1000L;

    /**
     * START comes from startPlayback; the other actions come from the notification's buttons and
     * its delete intent, and onStartCommand turns each one into a page command.
     */
    private static final String ACTION_START = "org.welrolin.MusicDLPlaybackService.START";
    private static final String ACTION_STOP = "org.welrolin.MusicDLPlaybackService.STOP";
    private static final String ACTION_PREVIOUS = "org.welrolin.MusicDLPlaybackService.PREVIOUS";
    private static final String ACTION_PLAY = "org.welrolin.MusicDLPlaybackService.PLAY";
    private static final String ACTION_PAUSE = "org.welrolin.MusicDLPlaybackService.PAUSE";
    private static final String ACTION_NEXT = "org.welrolin.MusicDLPlaybackService.NEXT";

    /**
     * Request codes for the PendingIntents; each notification target gets its own code.
     */
    private static final int REQUEST_OPEN_APP = 10;
    private static final int REQUEST_PREVIOUS = 11;
    private static final int REQUEST_PLAY_PAUSE = 12;
    private static final int REQUEST_NEXT = 13;
    private static final int REQUEST_STOP = 14;

    /**
     * LOCK guards instance and the pending fields, which can be written from any thread, including
     * the JavaScript bridge thread, and are read by the service.
     */
    private static final Object LOCK = new Object();
    private static MusicDLPlaybackService instance;
    /**
     * The pending fields hold the latest reported state so that a start command arriving after a
     * report can replay it through applyPendingPlayback.
     */
    private static boolean pendingPlaying = false;
    private static String pendingTitle = "";
    private static String pendingArtist = "";
    private static String pendingAlbum = "";
    private static long pendingPositionMs = 0;
    private static long pendingDurationMs = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling poll: the flag is cleared first so schedulePlaybackRefresh can arm the
     * next tick, and the loop ends once the service has left the foreground.
     */
    private final Runnable playbackRefresh = new Runnable() {
        @Override
        public void run() {
            refreshScheduled = false;
            if (!foregroundStarted) {
                return;
            }
            refreshPlaybackFromWebView();
            schedulePlaybackRefresh();
        }
    };
    private MediaSession mediaSession;
    private PowerManager.WakeLock wakeLock;
    private Bitmap appIcon;
    /**
     * These instance fields are only touched from main-thread code, which applyPlayback ensures;
     * destroyed makes late posted updates bail out after onDestroy.
     */
    private boolean foregroundStarted;
    private boolean refreshScheduled;
    private boolean destroyed;
    private boolean playing;
    private String title = "";
    private String artist = "";
    private String album = "";
    /**
     * Key of the last posted notification, so an unchanged state is not reposted.
     */
    private String lastNotificationKey = "";
    private long positionMs;
    private long durationMs;

    /**
     * Only pendingPlaying is set; the last reported title, artist, album and times are kept and
     * replayed when onStartCommand runs applyPendingPlayback.
     */
    public static void startPlayback(Context context) {
        synchronized (LOCK) {
            pendingPlaying = true;
        }
        Intent intent = new Intent(context, MusicDLPlaybackService.class);
        intent.setAction(ACTION_START);
        startPlaybackService(context, intent);
    }

    /**
     * Text is trimmed and blank text becomes empty; negative times become 0, e.g. a positionMs of
     * -5 is stored as 0. The instance is read under the lock, but applyPlayback is called outside
     * it, so no service work runs while LOCK is held.
     */
    public static void updatePlayback(Context context, boolean playing, String title, String artist, String album, long positionMs, long durationMs) {
        MusicDLPlaybackService service;
        synchronized (LOCK) {
            pendingPlaying = playing;
            pendingTitle = safeText(title, "");
            pendingArtist = safeText(artist, "");
            pendingAlbum = safeText(album, "");
            pendingPositionMs = Math.max(0, positionMs);
            pendingDurationMs = Math.max(0, durationMs);
            service = instance;
        }
        // With no running instance only the pending fields change; nothing starts the service
        // here.
        if (service != null) {
            service.applyPlayback(playing, safeText(title, ""), safeText(artist, ""), safeText(album, ""), Math.max(0, positionMs), Math.max(0, durationMs));
        }
    }

    /**
     * Same as updatePlayback but with playing last and no Context; the JavaScript bridge calls
     * this form.
     */
    public static void updateFromWebView(String title, String artist, String album, long positionMs, long durationMs, boolean playing) {
        MusicDLPlaybackService service;
        synchronized (LOCK) {
            pendingPlaying = playing;
            pendingTitle = safeText(title, "");
            pendingArtist = safeText(artist, "");
            pendingAlbum = safeText(album, "");
            pendingPositionMs = Math.max(0, positionMs);
            pendingDurationMs = Math.max(0, durationMs);
            service = instance;
        }
        if (service != null) {
            service.applyPlayback(playing, safeText(title, ""), safeText(artist, ""), safeText(album, ""), Math.max(0, positionMs), Math.max(0, durationMs));
        }
    }

    public static void stopPlayback(Context context) {
        synchronized (LOCK) {
            // Cleared so that a later replay of the pending state does not report playing.
            pendingPlaying = false;
        }
        context.stopService(new Intent(context, MusicDLPlaybackService.class));
    }

    /**
     * From Android O a background start must use startForegroundService, after which the service
     * has to call startForeground promptly; onStartCommand does that through ensureForeground.
     */
    private static void startPlaybackService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Trims the value, and null or whitespace-only text yields the fallback, e.g. "  Song "
     * becomes "Song" and "   " becomes the fallback.
     */
    private static String safeText(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            // From here on, static updates reach this service directly.
            instance = this;
        }
        createNotificationChannel();
        createMediaSession();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while playing; because it is not reference
        // counted, one release frees it however many times it was acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "music-dl:playback");
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        // Runs first on every command so the startForeground obligation of startForegroundService
        // is met whatever the action.
        ensureForeground();

        // A null intent is treated as a plain start.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_PREVIOUS.equals(action)) {
            dispatchPlaybackAction("previous", 0);
        } else if (ACTION_PLAY.equals(action)) {
            dispatchPlaybackAction("play", 0);
        } else if (ACTION_PAUSE.equals(action)) {
            dispatchPlaybackAction("pause", 0);
        } else if (ACTION_NEXT.equals(action)) {
            dispatchPlaybackAction("next", 0);
        } else if (ACTION_STOP.equals(action)) {
            dispatchPlaybackAction("stop", 0);
            // stopSelf is delayed 400 ms so the stop script, posted asynchronously to the WebView,
            // has time to run before the service goes away.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 400);
        } else {
            // START and any unknown action replay the pending state.
            applyPendingPlayback();
        }

        // Not sticky: if the system kills the service, it is not recreated until another start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Copies all pending fields in one locked block so the applied state is a consistent snapshot,
     * then applies it outside the lock.
     */
    private void applyPendingPlayback() {
        boolean nextPlaying;
        String nextTitle;
        String nextArtist;
        String nextAlbum;
        long nextPositionMs;
        long nextDurationMs;
        synchronized (LOCK) {
            nextPlaying = pendingPlaying;
            nextTitle = pendingTitle;
            nextArtist = pendingArtist;
            nextAlbum = pendingAlbum;
            nextPositionMs = pendingPositionMs;
            nextDurationMs = pendingDurationMs;
        }
        applyPlayback(nextPlaying, nextTitle, nextArtist, nextAlbum, nextPositionMs, nextDurationMs);
    }

    /**
     * Runs inline when already on the main thread and otherwise posts there, because the bridge
     * and other callers can arrive on other threads while the fields, session and notification are
     * handled on the main thread.
     */
    private void applyPlayback(final boolean nextPlaying, final String nextTitle, final String nextArtist, final String nextAlbum, final long nextPositionMs, final long nextDurationMs) {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                // Without this check, an update posted before onDestroy could reacquire the wake
                // lock or repost the notification after teardown.
                if (destroyed) {
                    return;
                }
                playing = nextPlaying;
                title = nextTitle;
                artist = nextArtist;
                album = nextAlbum;
                positionMs = nextPositionMs;
                durationMs = nextDurationMs;
                // The fields are set first because each of the three updates below reads them.
                updateWakeLock();
                updateMediaSession();
                updateForegroundNotification();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            mainHandler.post(update);
        }
    }

    private void createMediaSession() {
        // MediaSession exists from Lollipop; below it mediaSession stays null and every session
        // and MediaStyle step is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        mediaSession = new MediaSession(this, "MusicDLPlayback");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Each transport callback is forwarded to the page as a control command; the service's own
        // state changes only when the page later reports back.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                dispatchPlaybackAction("play", 0);
            }

            @Override
            public void onPause() {
                dispatchPlaybackAction("pause", 0);
            }

            @Override
            public void onStop() {
                dispatchPlaybackAction("stop", 0);
            }

            @Override
            public void onSkipToNext() {
                dispatchPlaybackAction("next", 0);
            }

            @Override
            public void onSkipToPrevious() {
                dispatchPlaybackAction("previous", 0);
            }

            // The seek target in milliseconds is passed on, clamped to 0 in
            // dispatchPlaybackAction.
            @Override
            public void onSeekTo(long positionMs) {
                dispatchPlaybackAction("seek", positionMs);
            }
        });
        mediaSession.setSessionActivity(openAppPendingIntent());
        mediaSession.setActive(true);
        // During onCreate foregroundStarted is still false, so this call returns without arming;
        // the loop is armed by ensureForeground.
        schedulePlaybackRefresh();
    }

    /**
     * The flag keeps at most one refresh pending, so calls from both ensureForeground and the loop
     * do not stack timers.
     */
    private void schedulePlaybackRefresh() {
        if (refreshScheduled || !foregroundStarted) {
            return;
        }
        refreshScheduled = true;
        mainHandler.postDelayed(playbackRefresh, PLAYBACK_REFRESH_MS);
    }

    private void refreshPlaybackFromWebView() {
        final WebView webView = MusicDLWebViewSupport.getPlaybackWebView();
        // With no registered WebView the tick does nothing, and the loop still reschedules.
        if (webView == null) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                // While playing, the WebView and its timers are resumed on every tick and, on O
                // and later, its renderer is marked important, to keep page scripts and timers
                // running while the app is in the background.
                if (playing) {
                    webView.onResume();
                    webView.resumeTimers();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
                    }
                }
                // The page function is optional; a missing function or a thrown error yields null,
                // which applyWebViewPlaybackInfo ignores. evaluateJavascript delivers the result
                // JSON-encoded.
                webView.evaluateJavascript("(function(){try{return window.musicDlPlaybackInfo?window.musicDlPlaybackInfo():null;}catch(e){return null;}})()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        applyWebViewPlaybackInfo(value);
                    }
                });
            }
        });
    }

    /**
     * An object result arrives as its JSON text, while a page that returns a JSON string arrives
     * as a quoted literal that is decoded and then parsed a second time. A missing playing or time
     * keeps the current value, but a missing title, artist or album becomes empty because
     * optString returns an empty string. Example: {"playing":true,"positionMs":-3} keeps
     * durationMs, sets positionMs to 0 and clears the text fields. Malformed JSON is dropped.
     */
    private void applyWebViewPlaybackInfo(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return;
        }
        try {
            Object decoded = new JSONTokener(value).nextValue();
            JSONObject info;
            if (decoded instanceof JSONObject) {
                info = (JSONObject) decoded;
            } else if (decoded instanceof String && !((String) decoded).isEmpty()) {
                info = new JSONObject((String) decoded);
            } else {
                return;
            }
            applyPlayback(
                    info.optBoolean("playing", playing),
                    safeText(info.optString("title"), ""),
                    safeText(info.optString("artist"), ""),
                    safeText(info.optString("album"), ""),
                    Math.max(0, info.optLong("positionMs", positionMs)),
                    Math.max(0, info.optLong("durationMs", durationMs)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Acquires only while playing and releases as soon as playing is false; the isHeld checks make
     * repeated updates no-ops.
     */
    private void updateWakeLock() {
        if (wakeLock == null) {
            return;
        }
        if (playing && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!playing && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void updateMediaSession() {
        if (mediaSession == null) {
            return;
        }
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
        mediaSession.setMetadata(metadata.build());

        // The position is capped at the duration when one is known: 250000 ms in a 240000 ms track
        // reports 240000, while with a duration of 0 the raw position is reported.
        long reportedPosition = durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs;
        // Anything not playing is reported as paused, never stopped; a speed of 1.0 lets
        // controllers advance the position between updates, and 0 freezes it.
        int state = playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(
                        PlaybackState.ACTION_PLAY
                                | PlaybackState.ACTION_PAUSE
                                | PlaybackState.ACTION_PLAY_PAUSE
                                | PlaybackState.ACTION_STOP
                                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackState.ACTION_SKIP_TO_NEXT
                                | PlaybackState.ACTION_SEEK_TO)
                .setState(state, reportedPosition, playing ? 1.0f : 0.0f)
                .build();
        mediaSession.setPlaybackState(playbackState);
        mediaSession.setActive(true);
    }

    /**
     * Runs once per service lifetime, and on Q and later it passes the media-playback type to
     * startForeground. The key of the first notification is recorded so the next update reposts
     * only on change.
     */
    private void ensureForeground() {
        if (foregroundStarted) {
            return;
        }
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foregroundStarted = true;
        lastNotificationKey = notificationKey();
        // The poll starts here, the first point where foregroundStarted is true.
        schedulePlaybackRefresh();
    }

    /**
     * Position is not part of the key, so the per-second position updates never repost the
     * notification; only a change in title, artist, album or playing does, e.g. a pause flips the
     * key's last line from true to false.
     */
    private void updateForegroundNotification() {
        ensureForeground();
        String nextNotificationKey = notificationKey();
        if (nextNotificationKey.equals(lastNotificationKey)) {
            return;
        }
        lastNotificationKey = nextNotificationKey;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private String notificationKey() {
        return title + "\n" + artist + "\n" + album + "\n" + playing;
    }

    /**
     * The middle button shows the action for the current state: while playing it sends PAUSE,
     * otherwise PLAY.
     */
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        Bitmap largeIcon = applicationIcon();
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        builder.setContentTitle(title)
                .setContentText(artist.isEmpty() ? album : artist)
                .setContentIntent(openAppPendingIntent())
                .setDeleteIntent(servicePendingIntent(ACTION_STOP, REQUEST_STOP, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Shows the foreground notification at once rather than after the deferral Android S
            // can apply.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_TRANSPORT)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        } else {
            builder.setCategory(Notification.CATEGORY_SERVICE);
        }

        // Actions are added as previous, play/pause and next, the indexes 0, 1 and 2 the compact
        // view below shows; MediaStyle needs Lollipop, which is above KITKAT_WATCH, so those three
        // actions always exist when the style is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_previous,
                    "Previous",
                    servicePendingIntent(ACTION_PREVIOUS, REQUEST_PREVIOUS, PendingIntent.FLAG_UPDATE_CURRENT)
            ).build());
            builder.addAction(new Notification.Action.Builder(
                    playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                    playing ? "Pause" : "Play",
                    servicePendingIntent(playing ? ACTION_PAUSE : ACTION_PLAY, REQUEST_PLAY_PAUSE, PendingIntent.FLAG_UPDATE_CURRENT)
            ).build());
            builder.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_next,
                    "Next",
                    servicePendingIntent(ACTION_NEXT, REQUEST_NEXT, PendingIntent.FLAG_UPDATE_CURRENT)
            ).build());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.MediaStyle style = new Notification.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2);
            if (mediaSession != null) {
                style.setMediaSession(mediaSession.getSessionToken());
            }
            builder.setStyle(style);
        }
        return builder.build();
    }

    private PendingIntent openAppPendingIntent() {
        // Uses the app's launcher intent, or an empty intent when the package has none; SINGLE_TOP
        // reuses an activity already on top instead of stacking another.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            launchIntent = new Intent();
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, REQUEST_OPEN_APP, launchIntent, pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private PendingIntent servicePendingIntent(String action, int requestCode, int baseFlags) {
        // Each call builds a fresh intent aimed at this service; FLAG_UPDATE_CURRENT updates an
        // existing matching PendingIntent rather than creating another.
        Intent intent = new Intent(this, MusicDLPlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, requestCode, intent, pendingIntentFlags(baseFlags));
    }

    /**
     * FLAG_IMMUTABLE exists from M; apps targeting Android S and later must state a mutability
     * flag on every PendingIntent.
     */
    private static int pendingIntentFlags(int baseFlags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? baseFlags | PendingIntent.FLAG_IMMUTABLE
                : baseFlags;
    }

    /**
     * The decoded icon is cached, and if decoding fails or yields null it is tried again on the
     * next notification build.
     */
    private Bitmap applicationIcon() {
        if (appIcon != null) {
            return appIcon;
        }
        try {
            appIcon = BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon);
        } catch (RuntimeException ignored) {
        }
        return appIcon;
    }

    /**
     * Commands go to the page's musicDlTaskbarControl function, e.g. next runs
     * musicDlTaskbarControl('next') and a seek to 90000 runs musicDlTaskbarControl('seek',90000).
     * The script's boolean result is discarded, and nothing happens without a registered WebView.
     * The action is inserted into the script as text, and the callers here pass only fixed words.
     */
    private void dispatchPlaybackAction(String action, long seekMs) {
        WebView webView = MusicDLWebViewSupport.getPlaybackWebView();
        if (webView == null) {
            return;
        }
        final String script = "seek".equals(action)
                ? "(function(){try{return !!(window.musicDlTaskbarControl&&window.musicDlTaskbarControl('seek'," + Math.max(0, seekMs) + "));}catch(e){return false;}})()"
                : "(function(){try{return !!(window.musicDlTaskbarControl&&window.musicDlTaskbarControl('" + action + "'));}catch(e){return false;}})()";
        // Evaluation is posted to the WebView's thread because callers include notification
        // intents and session callbacks.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    public void onDestroy() {
        // destroyed is set first so posted updates bail out, and the pending refresh is removed so
        // the loop does not resume.
        destroyed = true;
        mainHandler.removeCallbacks(playbackRefresh);
        refreshScheduled = false;
        synchronized (LOCK) {
            // Clears the slot only if it still points here, so a newer instance is not
            // unregistered.
            if (instance == this) {
                instance = null;
            }
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Removes the notification along with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        foregroundStarted = false;
        super.onDestroy();
    }

    /**
     * Created only once, and an existing channel is left as configured. Low importance and no
     * sound keep per-track reposts silent.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Playback",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Background music playback controls");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }
}
