/*
 * Lazily creates one FirebaseAnalytics wrapper under a synchronized getter. Each track method
 * fills a Bundle with string parameters and logs a single event.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/**
 * Logs the app's Firebase Analytics events.
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PAUSE
    }

    private static Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            // Keeps only the application context, so the singleton holds no reference to an
            // activity.
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String playerName, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        params.putString("player_name", playerName);
        // podcast must be non-null, or getTitle() throws a NullPointerException.
        params.putString("podcast_title", podcast.getTitle());
        params.putString("episode_title", podcast.getEpisodeTitle());
        // The event name is built from the enum, so AUDIO_PAUSE is logged as
        // "podcast_audio_pause".
        firebaseAnalytics.logEvent("podcast_" + event.name().toLowerCase(), params);
    }

    public void trackFirebaseExtendSessionEvent(String appState, String playerType, Context context) {
        Bundle params = new Bundle();
        params.putString("app_state", appState);
        params.putString("player_type", playerType);
        firebaseAnalytics.logEvent("extend_session", params);
    }
}
