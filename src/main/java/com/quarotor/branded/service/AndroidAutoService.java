/*
 * Publishes a media session for a car's media browser and turns the session's play, pause and stop
 * callbacks into foreground starts of StreamService. The session and its token are created in
 * onCreate, so onGetRoot and toggleMediaPlaybackState rely on onCreate having run first. The
 * browse tree is a single root with no children.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The media browser service a car connects to. Its media session carries the stream's metadata
 * and playback state, and its play and stop controls drive StreamService.
 */
public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * The same fixed root is returned to every client; onLoadChildren answers with an empty list
     * whatever the parentId.
     */
    private static final String BROWSER_ROOT_ID = "root";

    protected MediaSessionCompat mSession;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "AndroidAutoService");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                startStreamService(StreamService.ACTION_PLAYER_PLAY);
            }

            @Override
            public void onPause() {
                // Pause sends the same stop action as onStop; there is no separate pause path.
                startStreamService(StreamService.ACTION_PLAYER_STOP);
            }

            @Override
            public void onStop() {
                startStreamService(StreamService.ACTION_PLAYER_STOP);
            }
        });
        // MediaBrowserServiceCompat expects the session token to be set during onCreate, before
        // any browser connects.
        setSessionToken(mSession.getSessionToken());
        // An active session is one that the system offers controls and media buttons to.
        mSession.setActive(true);
    }

    private void startStreamService(String action) {
        Intent intent = new Intent(this, StreamService.class);
        intent.setAction(action);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Sets the session's playback state to playing or stopped.
     */
    protected void toggleMediaPlaybackState(boolean playing) {
        // The advertised actions stay the same in both states. The position is reported as unknown
        // with speed 1.0, and only playing or stopped is ever set.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build());
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(BROWSER_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The live stream is played from the session's controls; there is nothing to browse.
        result.sendResult(new ArrayList<>());
    }
}
