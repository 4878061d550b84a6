/*
 * Runs one playback session end to end under Robolectric. It reads the stream, site and duration
 * from system properties, has AppHost store them, prints each player broadcast and sends the play
 * action. It then steps the app for the given seconds, printing the notification whenever its text
 * changes, and finally fires the notification's first action and steps another half second.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: plays the station's stream, prints what the
 * app broadcasts and shows, then pauses from the notification. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The last printed notification line, so an unchanged notification is not printed again on
     * every step.
     */
    private String shown = "";

    @Test
    public void start() throws Exception {
        String stream = System.getProperty("stream", "http://127.0.0.1:8080/stream.m3u8?source=TS-brandedApp");
        String site = System.getProperty("site", "http://127.0.0.1:8080");
        // With the default 25 seconds, run below takes 25000 ms, which is 250 steps of 100 ms.
        long seconds = Long.parseLong(System.getProperty("seconds", "25"));

        AppHost host = new AppHost(stream, site);
        // The greedy ".*_" keeps only the text after the last underscore, so an action ending in
        // "_PLAYER_META" prints as "META".
        host.listen(intent -> System.out.println(intent.getAction().replaceAll(".*_", "") + " " + intent.getExtras()));
        host.send(StreamService.ACTION_PLAYER_PLAY);
        host.run(seconds * 1000, () -> printNotification(host.notification()));

        System.out.println("Pausing from the notification");
        // While the stream plays, the first action carries the stop broadcast, which the receiver
        // turns into ACTION_PLAYER_STOP.
        host.notification().actions[0].actionIntent.send();
        host.run(500, () -> printNotification(host.notification()));
    }

    private void printNotification(Notification notification) {
        if (notification == null) {
            return;
        }
        String text = "NOTIFICATION " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | action " + shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction().replaceAll(".*_", "");
        if (!text.equals(shown)) {
            shown = text;
            System.out.println(text);
        }
    }
}
