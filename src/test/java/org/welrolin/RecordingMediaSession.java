/*
 * Shadow of MediaSession that records the callback, metadata, playback state, active flag and
 * release call. It keeps the newest instance in a static field so tests can reach the session that
 * the service built.
 */
package org.welrolin;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/** Test shadow: keeps what the service hands its media session, which Robolectric's session drops. */
@Implements(MediaSession.class)
public class RecordingMediaSession extends ShadowMediaSession {
    /**
     * Static, so it outlives a single test and always names whichever session was built last; read
     * it right after the code under test creates one.
     */
    static RecordingMediaSession last;
    MediaSession.Callback callback;
    MediaMetadata metadata;
    PlaybackState state;
    boolean active;
    boolean released;

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        // Assigned after the base constructor runs, so the parent shadow is set up before tests
        // can reach this one.
        last = this;
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        this.callback = callback;
    }

    @Implementation
    protected void setActive(boolean active) {
        this.active = active;
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.state = state;
    }

    @Implementation
    protected void release() {
        // Overridden without calling the base shadow, so the flag is the only effect of release.
        released = true;
    }
}
