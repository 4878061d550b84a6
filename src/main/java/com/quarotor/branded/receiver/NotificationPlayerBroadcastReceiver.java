/*
 * Maps the two notification broadcast actions to the matching StreamService actions and starts the
 * service in the foreground with them.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.service.StreamService;

/**
 * Receives the player notification's pause and play actions and hands them to StreamService.
 */
public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, StreamService.class);
        if (StreamService.BROADCAST_PLAYER_STOP.equals(intent.getAction())) {
            serviceIntent.setAction(StreamService.ACTION_PLAYER_STOP);
        } else if (StreamService.BROADCAST_PLAYER_PLAY.equals(intent.getAction())) {
            serviceIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
        } else {
            // Other actions return before any start, so they never launch the service, which would
            // then have to call startForeground.
            return;
        }
        // ContextCompat uses startForegroundService on API 26 and later, and startService below
        // that.
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
