package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

/**
 * Plays podcasts in the player shared with the live stream. StreamService starts it with
 * ACTION_PLAYER_STOP to stop a podcast before the live stream plays.
 */
public class PodcastService extends Service {

    public static final int NOTIFICATION_ID = 999998;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService() must call startForeground().
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, getString(R.string.stream_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .build());
        if (StreamService.ACTION_PLAYER_STOP.equals(intent.getAction())) {
            ExoPlayer player = BrandedApplication.getContext().getmPlayer();
            if (player != null) {
                player.stop();
                player.release();
                BrandedApplication.getContext().setmPlayer(null);
            }
        }
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
