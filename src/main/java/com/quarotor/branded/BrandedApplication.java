/*
 * Holds the process-wide playback state that services and tests share. onCreate publishes the
 * instance for static access, initialises Realm and the image loader, creates the notification
 * channel on API 26 and later, and counts started activities. Whichever component stores the
 * ExoPlayer, or null after releasing it, decides what every other reader sees. The same holds for
 * the podcast flag, the selected podcast, the external stream URL and the ad-free flag.
 * getContext() returns null until onCreate has assigned the instance.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.exoplayer2.ExoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The application: holds the player shared by the live stream and podcasts, and what the
 * services need to know about the app's state.
 */
public class BrandedApplication extends Application {

    public enum PlayerType {
        LISTENLIVE
    }

    /**
     * Static so code without a Context, such as Utility.isRadiopup or PodcastService, can reach
     * the application.
     */
    private static BrandedApplication instance;

    private ExoPlayer mPlayer;
    private PlayerType currentPlayer;
    private boolean podcastPlaying = false;
    private Podcast selectedPodcast;
    private String externalStreamURL;
    private boolean adsHidden = false;
    private int startedActivities = 0;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the library setup below, so getContext() is non-null by the time
        // anything they trigger runs.
        instance = this;
        // Realm must be initialised before any Realm.getDefaultInstance() call, such as those in
        // StationManager and the tests.
        Realm.init(this);
        // ImageLoader.getInstance() is unusable until init is called once; the default
        // configuration is built from this context.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // startForeground() needs the notification's channel on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.stream_notification_channel_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // When activity A opens B, B's onStart runs before A's onStop, so the count goes 1, 2, 1
        // and reaches zero only once no activity is started.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public ExoPlayer getmPlayer() {
        return mPlayer;
    }

    /**
     * Only the reference is stored. Releasing a previous player is up to the caller;
     * PodcastService, for example, stops and releases it before setting null.
     */
    public void setmPlayer(ExoPlayer player) {
        mPlayer = player;
    }

    /**
     * True while the shared player exists and is set to play.
     */
    public boolean isPlaying() {
        // getPlayWhenReady() reports the wish to play, so this is also true while the player is
        // still buffering.
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public void setCurrentPlayer(PlayerType playerType) {
        currentPlayer = playerType;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }

    public String getExternalStreamURL() {
        return externalStreamURL;
    }

    public void setExternalStreamURL(String externalStreamURL) {
        this.externalStreamURL = externalStreamURL;
    }

    /**
     * Whether the ad-free purchase is held. This build holds no billing code, so nothing but a
     * purchase sets it.
     */
    public boolean isAdsHidden() {
        return adsHidden;
    }

    public void setAdsHidden(boolean adsHidden) {
        this.adsHidden = adsHidden;
    }

    /**
     * True while none of the app's activities is started.
     */
    public boolean isInBackground() {
        return startedActivities == 0;
    }
}
