/*
 * Plays a live HLS radio stream through an ExoPlayer stored on the application object, and keeps a
 * foreground media notification and the media session metadata in step with it. Start commands
 * carrying the play or stop action go to play() and stop(). play() may first stop a running
 * podcast and wait, then builds the stream URL from the stored StreamingPlayer record, creates the
 * player and fetches the on-air host. ID3 metadata from the stream updates the public static
 * artistName and trackName, is broadcast in-package, and starts an album-art lookup whose result
 * returns by a BROADCAST_PLAYER_ALBUM broadcast to the receiver registered in onCreate. Audio
 * focus changes, headphone unplugging and task removal stop, duck or resume playback.
 */
package com.quarotor.branded.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service listens to its own player (added in createPlayer) and to audio focus (requested
 * there too). mSession, used for the notification style and metadata, is not declared here and so
 * is inherited.
 */
public class StreamService extends AndroidAutoService implements Player.Listener, AudioManager.OnAudioFocusChangeListener {

    private static String LOG_TAG = "StreamService";

    /**
     * One id is used for every startForeground call and for the cancel in onTaskRemoved, so each
     * update replaces the same single notification.
     */
    public static final int NOTIFICATION_ID = 999999;

    /**
     * play() swaps this substring of the stored HLS URL for adFreeStreamFormat when ads are hidden
     * and the ad_free_with_stream flag is on.
     */
    protected static final String streamFormat = "aac-hlsc3";
    /**
     * breakLabel() returns this as the track name during an ad break whenever the ad-free label
     * does not apply.
     */
    public static final String commercialBreakString = "Commercial Break";
    /**
     * play() swaps this query parameter for androidAutoStreamSource in car UI mode, so
     * "...?source=TS-brandedApp" becomes "...?source=TS-brandedApp-AndroidAuto".
     */
    protected static final String streamSource = "source=TS-brandedApp";
    protected static final String adFreeStreamFormat = "adfreeaac-hlsc3";
    protected static final String androidAutoStreamSource = "source=TS-brandedApp-AndroidAuto";
    /**
     * The ad-free break label used when no single adFreeFillLabel setting is stored.
     */
    public static final String adFreeBreakString = "Ad-free content";

    /**
     * Holds the URL of the stream last started. play() compares each new URL with it, so a request
     * for the same URL while playing does not restart the stream.
     */
    public static String streamURL;
    public static final String xmasStreamURL = "https://live.amperwave.net/manifest/townsquare-tsmchristmasaac-hlsc3.m3u8?source=TS-brandedApp";

    /**
     * Stays null until the first createPlayer() call, which is why every use checks for null.
     */
    protected WifiManager.WifiLock wifiLock;
    /**
     * Holds the current track and artist from the stream's ID3 tags. They are empty, never null,
     * when unknown, because several methods call isEmpty() and equals() on them without a null
     * check. play() and stop() reset them to empty.
     */
    public static String trackName = "";
    public static String artistName = "";
    private static final String ARTIST_META_KEY = "TPE1";
    private static final String SONG_TITLE_META_KEY = "TIT2";

    private DisplayImageOptions options;
    /**
     * Set on a focus loss or duck while live audio plays. Cleared when focus returns or a new
     * stream starts. stop() reads it to decide whether to abandon focus.
     */
    private boolean audioInterrupted = false;
    /**
     * Artwork for the current track. It is cleared whenever the track or the stream changes, and
     * only the album receiver sets it, after checking that the track is unchanged.
     */
    private Bitmap albumBitmap = null;
    /**
     * Companion ad URL from the latest in-break PRIV frame, or empty. onMetadata compares against
     * it, so a changed URL alone also counts as new metadata.
     */
    public static String companionAdURL = "";

    protected IntentFilter headphonesUnpluggedIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * play() registers this receiver each time a fresh stream starts, and stop() unregisters it.
     */
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    /**
     * These are the start-command actions handled by onStartCommand. onAudioFocusChange also sends
     * them to this same service.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.hudsonvalleypost.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.hudsonvalleypost.ACTION_PLAYER_STOP";

    public static final String BROADCAST_PLAYER_PROGRESS = "com.quarotor.hudsonvalleypost.BROADCAST_PLAYER_PROGRESS";
    /**
     * Set as the action on the notification button's intent to
     * NotificationPlayerBroadcastReceiver: STOP while playing, PLAY while stopped.
     */
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.hudsonvalleypost.BROADCAST_PLAYER_PLAY";
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.hudsonvalleypost.BROADCAST_PLAYER_STOP";
    /**
     * Carries the raw ExoPlayer state int in the "state" extra, sent for every state change.
     */
    public static final String BROADCAST_PLAYER_STATE = "com.quarotor.hudsonvalleypost.BROADCAST_PLAYER_STATE";
    /**
     * Carries "trackName" and "artistName" extras; play() sends it with both empty when a new
     * stream starts.
     */
    public static final String BROADCAST_PLAYER_META = "com.quarotor.hudsonvalleypost.BROADCAST_PLAYER_META";
    /**
     * Sent by downloadAlbumArtURL with either "artworkURL" plus "trackName", or "failed". It is
     * received by playerAlbumReceiver.
     */
    public static final String BROADCAST_PLAYER_ALBUM = "com.quarotor.hudsonvalleypost.BROADCAST_PLAYER_ALBUM";

    /**
     * Registered in onCreate for the service's whole life and unregistered in onDestroy.
     */
    private BroadcastReceiver playerAlbumReceiver;
    /**
     * downloadAlbumArtURL appends this path to the base URL or station URL, then adds "?" and the
     * current time in milliseconds.
     */
    public static final String nowPlayingEndpoint = "/rest/carbon/api/nowplaying/playertype/wo/";

    @Override
    public void onCreate() {
        super.onCreate();

        // The loading, empty-URI and failed states all show R.drawable.loading. Images are cached
        // in memory and on disk, and decoded as RGB_565 with exact scaling.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).build();

        // Broadcast receiver responsible for providing album artwork for station from API.
        // Called from downloadAlbumArtURL() after requesting URL for album artwork.
        playerAlbumReceiver = new BroadcastReceiver() {
            // An intent marked "failed", or one without "artworkURL", is ignored, so the
            // notification keeps its current large icon.
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if(!intent.hasExtra("failed")) {
                    if(intent.hasExtra("artworkURL")) {
                        String artworkURL = intent.getStringExtra("artworkURL");
                        // This is the track the art was looked up for. It is compared with the
                        // current trackName once the asynchronous image load finishes.
                        final String artTrackName = intent.getStringExtra("trackName");

                        // loadImage returns at once; the listener runs later, possibly after the
                        // track has changed one or more times.
                        final ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.loadImage(artworkURL, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Art for a track that has since changed, or was stopped, is dropped.
                                if(trackName.equals(artTrackName)) {
                                    albumBitmap = loadedImage;

                                    // Update notification with downloaded album artwork.
                                    sendNotification(true);
                                }
                            }
                        });
                    }
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps other apps from reaching this receiver. This matches the
        // setPackage call on the sending side.
        ContextCompat.registerReceiver(this, playerAlbumReceiver, new IntentFilter(BROADCAST_PLAYER_ALBUM), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the intent action is looked at; any other action does nothing. START_NOT_STICKY
        // means the system does not recreate the service after killing it unless start intents are
        // pending.
        String action = intent.getAction();
        if(action.equals(ACTION_PLAYER_PLAY)){
            play();
        } else if(action.equals(ACTION_PLAYER_STOP)){
            stop();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // stop() ends in releasePlayer(), which reposts a stopped notification and leaves it
        // visible through stopForeground(false). The cancel below is what removes it.
        stop();

        // Clear the player notification when its swiped away.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    protected void setupMediaPlayer(){
        // The previous player is released before a new one is created, so only one ExoPlayer sits
        // on the application object.
        releasePlayer();
        createPlayer();
    }

    protected synchronized void play() {
        // Live radio is marked as the current player at once, before the possible delay, so other
        // code sees the switch immediately.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        int playDelay = 0;
        // When a podcast is playing, a stop command goes to PodcastService and the live start
        // below runs 1000 ms later. Otherwise the delay is 0 ms.
        if(BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()){
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction(ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(this, intent);
            // Clearing the external stream URL makes the lookup below fall back to the stored
            // StreamingPlayer URL.
            BrandedApplication.getContext().setExternalStreamURL(null);
            if(BrandedApplication.getContext().getSelectedPodcast() != null){
                Analytics.getInstance(this).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen live player", BrandedApplication.getContext().getSelectedPodcast(), this);
            }
            playDelay = 1000;
        }
        // Synchronized only covers this part. The Runnable runs later on the Looper of the thread
        // that called play(), outside the lock.
        BrandedApplication.getContext().setPodcastPlaying(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                // Only the first stored StreamingPlayer is used. For example,
                // "...aac-hlsc3.m3u8?source=TS-brandedApp" in car mode, with ads hidden and the
                // flag on, becomes "...adfreeaac-hlsc3.m3u8?source=TS-brandedApp-AndroidAuto".
                RealmResults<StreamingPlayer> streamingPlayers = realm.where(StreamingPlayer.class).findAll();
                String _streamURL = "";
                if (streamingPlayers != null && streamingPlayers.size() > 0) {
                    StreamingPlayer streamingPlayer = streamingPlayers.first();
                    if(streamingPlayer != null){
                        _streamURL = streamingPlayer.getHlsUrl();
                    }
                    if(Utility.isCarUiMode(StreamService.this)){
                        _streamURL = _streamURL.replace(StreamService.streamSource, StreamService.androidAutoStreamSource);
                    }
                    if(BrandedApplication.getContext().isAdsHidden() && getResources().getBoolean(R.bool.ad_free_with_stream)){
                        _streamURL = _streamURL.replace(StreamService.streamFormat, StreamService.adFreeStreamFormat);
                    }
                }
                realm.close();
                // A non-empty external stream URL replaces the stored URL, together with its
                // car-mode and ad-free rewrites.
                if(BrandedApplication.getContext().getExternalStreamURL() != null && !BrandedApplication.getContext().getExternalStreamURL().isEmpty()){
                    _streamURL = BrandedApplication.getContext().getExternalStreamURL();
                }
                // With no URL nothing starts, yet the notification below is still posted in its
                // playing form.
                if (_streamURL != null && !_streamURL.isEmpty()) {
                    // Don't restart the stream if it's already playing.
                    if (!_streamURL.equals(streamURL) || !BrandedApplication.getContext().isPlaying()) {
                        // The track, artist and art are reset and an empty META broadcast is sent
                        // before the player starts, so views drop the previous stream's track.
                        streamURL = _streamURL;
                        artistName = "";
                        trackName = "";
                        albumBitmap = null;

                        Intent intent = new Intent(BROADCAST_PLAYER_META);
                        intent.putExtra("trackName", trackName);
                        intent.putExtra("artistName", artistName);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);

                        System.out.println("STREAM SERVICE PLAYING: " + streamURL);

                        // setupMediaPlayer() also replaces wifiLock and requests audio focus, so
                        // the lock acquired just below is the new one.
                        setupMediaPlayer();
                        // A fresh start clears any pending focus-loss resume, so a later focus
                        // gain does not start the stream a second time.
                        audioInterrupted = false;
                        if(wifiLock != null){
                            wifiLock.acquire();
                        }
                        // Fetches the on-air host asynchronously. Its handler reposts the
                        // notification only if playback is still running.
                        downloadOnAirInfo();

                        // Register receiver for headphone unplug.
                        if (noisyAudioStreamReceiver != null && headphonesUnpluggedIntentFilter != null){
                            ContextCompat.registerReceiver(StreamService.this, noisyAudioStreamReceiver, headphonesUnpluggedIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                        }
                    }
                }
                // Runs on every play() call, whether or not a stream was started.
                sendNotification(true);
            }
        }, playDelay);
    }

    protected synchronized void stop() {
        // Only when the app reports playing does this stop the player, release the lock, handle
        // focus, unregister the noisy receiver and clear the track. releasePlayer() runs in every
        // case, so the notification always switches to its play button.
        if (BrandedApplication.getContext().isPlaying()) {
            BrandedApplication.getContext().getmPlayer().stop();
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            // Focus is kept after a focus loss, so that its return resumes the stream.
            if(!audioInterrupted) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(this);
            }

            if(noisyAudioStreamReceiver != null){
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // currently registered. The catch lets stop() go on to release the player.
                try {
                    unregisterReceiver(noisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // Cleared before releasePlayer(), whose notification update then passes empty names to
            // updateMediaMetaData, which falls back to the app name and the on-air host.
            artistName = "";
            trackName = "";
        }
        releasePlayer();
    }

    protected void createPlayer() {
        // Needs streamURL to be set first; play() assigns it just before setupMediaPlayer(). The
        // URL is always wrapped in an HLS media source over a default HTTP data source.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(streamURL));
        // The new player is stored on the application object first, so each getmPlayer() call
        // below returns it.
        BrandedApplication.getContext().setmPlayer(new ExoPlayer.Builder(this).build());
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory).createMediaSource(mediaItem);

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A new lock is created per player. play() acquires it, and stop() releases it only if it
        // is held. A lock still held by the previous player is released before it is replaced.
        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registers this service as the focus listener, so onAudioFocusChange then drives
        // stopping, resuming and ducking.
        audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // Routes onMetadata, onPlaybackStateChanged and onPlayerError to this service.
        BrandedApplication.getContext().getmPlayer().addListener(this);

        BrandedApplication.getContext().getmPlayer().setMediaSource(mediaSource);
        BrandedApplication.getContext().getmPlayer().prepare();
        // With playWhenReady set, playback begins as soon as prepare() has buffered enough. Each
        // state change arrives in onPlaybackStateChanged.
        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(true);
    }

    protected void releasePlayer() {
        // The shared player is released and nulled. Then the order matters:
        // sendNotification(false) posts the play-button notification through startForeground, and
        // stopForeground(false) drops foreground status without removing it. That notification is
        // not ongoing, so the user can swipe it away.
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }
        sendNotification(false);
        stopForeground(false);
    }

    /**
     * Builds notification to display information for foreground service. Using a media notification
     * with pause and play control.
     */
    protected void sendNotification(boolean isPlaying){

        //This is the intent of PendingIntent
        Intent intentAction = new Intent(getApplicationContext(),MainActivity.class);

        // FLAG_IMMUTABLE is required on Android 12 and later. FLAG_UPDATE_CURRENT refreshes an
        // existing PendingIntent with request code 0 instead of creating another.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Tapping the notification body opens MainActivity.
        PendingIntent pIntentAction = PendingIntent.getActivity(getApplicationContext(),0,intentAction,flags);

        // Station logo to use if album art is not provided.
        Bitmap bmap = BitmapFactory.decodeResource(getResources(), R.drawable.notification_logo);

        // Content text default for player without track.
        String contentText = "On Air";
        // Reads the first OnAir record, which downloadOnAirInfo() writes. With none, the text
        // stays "On Air"; with a host named "Morning Show" it becomes "On Air: Morning Show".
        Realm realm = Realm.getDefaultInstance();
        RealmResults<OnAir> onAirs = realm.where(OnAir.class).findAll();
        if (onAirs != null && onAirs.size() > 0) {
            contentText = "On Air: " + onAirs.first().getName();
        }
        realm.close();

        String ticker = "";
        // One receiver handles the single notification button. Its action is STOP while playing
        // and PLAY while stopped, so the button toggles.
        Intent playIntent = new Intent(this, NotificationPlayerBroadcastReceiver.class);
        if(isPlaying){
            // Prepare track name and artist details.
            if (!artistName.isEmpty() && !trackName.isEmpty()) {
                ticker = artistName + " - " + trackName;
                contentText = artistName + " - " + trackName;
            } else if (!trackName.isEmpty()) {
                ticker = trackName;
                contentText = trackName;
            }

            // When Utility.isRadiopup() is true, the station tagline replaces the content text,
            // but the ticker keeps the track.
            if(Utility.isRadiopup()){
                Station station = StationManager.getRecentStation();
                if(station != null){
                    contentText = station.getStationTagline();
                }
            }

            playIntent.setAction(StreamService.BROADCAST_PLAYER_STOP);
        } else {
            playIntent.setAction(StreamService.BROADCAST_PLAYER_PLAY);
            // The stopped notification shows no content text, not even the on-air line.
            contentText = "";
        }

        PendingIntent pPlayIntent;
        // Android 12 (S) and later need an explicit mutability flag. Earlier versions pass 0,
        // which leaves the PendingIntent mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pPlayIntent = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pPlayIntent = PendingIntent.getBroadcast(this, 0, playIntent, 0);
        }

        // MediaStyle shows action 0, the single play or pause button, in compact view. The session
        // token links the notification to the media session's controls.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, getString(R.string.stream_notification_channel_id))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setTicker(ticker)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pIntentAction)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0)
                                .setMediaSession(mSession.getSessionToken()))
                        .setShowWhen(false);

        if(isPlaying){
            // Album art takes priority over the station logo. bmap is null if the logo resource
            // cannot be decoded.
            if (albumBitmap != null) {
                builder.setLargeIcon(albumBitmap);
            } else if(bmap != null) {
                builder.setLargeIcon(bmap);
            }

            builder.addAction(R.drawable.notification_pause, "", pPlayIntent);

            // Ongoing only while playing, so it cannot be swiped away during playback.
            builder.setOngoing(true);
            try {
                // On Android 10 (Q) and later the media-playback type is passed, which must match
                // the service's declared foreground type. Exceptions, such as a foreground start
                // refused from the background, are caught and printed so the metadata update below
                // still runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, builder.build());
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            if(bmap != null) {
                builder.setLargeIcon(bmap);
            }
            // The stopped form also goes through startForeground. releasePlayer() follows it with
            // stopForeground(false) to drop the foreground status.
            builder.addAction(R.drawable.notification_play, "", pPlayIntent);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, builder.build());
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Update the media session metadata to reflect currently playing station.
        updateMediaMetaData(trackName, artistName, albumBitmap);
    }

    /**
     * Sets the media session metadata (current artist, track, album art) shown by player views.
     *
     * @param trackName      String representing station's currently playing track name.
     * @param artistName     String representing station's currently playing artist name.
     * @param albumArtBitmap Bitmap representing albumArtBitmap to use for station.
     */
    private void updateMediaMetaData(String trackName, String artistName, Bitmap albumArtBitmap) {

        // The parameters shadow the static fields, so the reassignments below change only these
        // local copies, never StreamService.trackName or artistName.
        Bitmap displayBitmap = albumArtBitmap == null
                ? BitmapFactory.decodeResource(getResources(), R.drawable.station_image) : albumArtBitmap;

        if (!Utility.isRadiopup()) {
            // An empty artist becomes the app name, and an empty title becomes the first on-air
            // name. For example, ("", "") with host "Morning Show" gives the title "Morning Show"
            // and the app name as artist. With no OnAir record the title stays empty.
            String artistNamePlacement = !artistName.isEmpty() ? artistName : getString(R.string.app_name);
            if(trackName.isEmpty()) {
                Realm realm = Realm.getDefaultInstance();
                RealmResults<OnAir> onAirs = realm.where(OnAir.class).findAll();
                if (onAirs != null && onAirs.size() > 0) {
                    trackName = onAirs.first().getName();
                }
                realm.close();
            }
            artistName = artistNamePlacement;
        } else {
            Station currentStation = StationManager.getRecentStation();
            // The artist slot gets the station tagline, or the passed artist when there is no
            // valid station. The title is "artist - track", or "radioPup" when either part is
            // empty.
            String streamTag = currentStation != null && currentStation.isValid() ? currentStation.getStationTagline() : artistName;
            String trackText = "radioPup";
            if(!artistName.isEmpty() && !trackName.isEmpty()){
                trackText = artistName + " - " + trackName;
            }
            // Update metadata with station logo when it becomes available.
            if(albumArtBitmap == null && currentStation != null && currentStation.isValid()){
                // Captured before the reassignments below, so the retry gets the original names
                // rather than the tagline and combined text.
                String finalTrackName = trackName;
                String finalArtistName = artistName;
                ImageLoader.getInstance().loadImage(currentStation.getStationLogo(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        updateMediaMetaData(finalTrackName, finalArtistName, loadedImage);
                    }
                });
            }
            artistName = streamTag;
            trackName = trackText;
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        // mSession.setMetadata below publishes these values to every controller attached to the
        // media session.
        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, trackName);
        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, displayBitmap);

        //set the metadata for the mediaSession
        mSession.setMetadata(builder.build());
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // The values start empty for every batch, so a batch with no TPE1 frame clears the artist,
        // and one with no TIT2 or break clears the title.
        String currentSongTitle = "";
        String currentArtistName = "";
        String _companionAdURL = "";

        // Entries are handled in order, so a TIT2 frame that comes after the PRIV frame in the
        // same batch replaces the break label.
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof TextInformationFrame) {
                TextInformationFrame textInformationFrame = (TextInformationFrame) entry;

                // TPE1 and TIT2 are the ID3 lead-artist and title frames. Html.fromHtml turns
                // entities such as "&amp;" into "&".
                if (textInformationFrame.id.equals(ARTIST_META_KEY)) {
                    currentArtistName = Html.fromHtml(textInformationFrame.value).toString();
                } else if (textInformationFrame.id.equals(SONG_TITLE_META_KEY)) {
                    currentSongTitle = Html.fromHtml(textInformationFrame.value).toString();
                }
            } else if (entry instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) entry;

                try {
                    // The PRIV payload is read as UTF-8 JSON. A payload that is not JSON throws
                    // JSONException, which is printed, and that frame is skipped.
                    JSONObject inBreakObject = new JSONObject(new String(privFrame.privateData, "UTF-8"));
                    if(inBreakObject.has("in_break")){
                        // Only "in_break": true changes anything. For example,
                        // {"in_break":true,"companion_url":"u"} sets the title to breakLabel() and
                        // the ad URL to "u", while false leaves the TIT2 title.
                        if(inBreakObject.getBoolean("in_break")){
                            currentSongTitle = breakLabel();
                            if(inBreakObject.has("companion_url")) {
                                _companionAdURL = inBreakObject.getString("companion_url");
                                System.out.println("COMPANION AD URL: " + _companionAdURL);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only a changed title or companion URL counts. A new artist with the same title is
        // ignored, so repeated ID3 batches for one track do not re-broadcast or fetch art again.
        if((!currentSongTitle.equals(trackName)) || !_companionAdURL.equals(companionAdURL)) {
            artistName = currentArtistName;
            trackName = currentSongTitle;
            companionAdURL = _companionAdURL;
            // The art is cleared so the notification falls back to the logo until the new lookup
            // answers.
            albumBitmap = null;
            System.out.println("ARTIST: " + artistName);
            System.out.println("SONG: " + trackName);

            // Broadcast the new track and artist details.
            Intent intent = new Intent(BROADCAST_PLAYER_META);
            intent.putExtra("trackName", trackName);
            intent.putExtra("artistName", artistName);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            // The lookup runs only when both names are set. So a break label with no TPE1 frame
            // gets no art lookup.
            if(!trackName.isEmpty() && !artistName.isEmpty()) {
                // Download album art for new song.
                downloadAlbumArtURL(artistName, trackName, this);
            }

            // Update foreground service notification with current track and artist details.
            sendNotification(true);

            // Each metadata change is reported as a session-extending analytics event, labelled
            // background or foreground.
            if (BrandedApplication.getContext().isInBackground()) {
                Analytics.getInstance(this).trackFirebaseExtendSessionEvent("background", "radio", this);
            } else {
                Analytics.getInstance(this).trackFirebaseExtendSessionEvent("foreground", "radio", this);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Every state int is broadcast first. Buffering and ready then map to playing, and idle
        // and ended map to stopped, for the inherited toggleMediaPlaybackState.
        Intent progressIntent = new Intent(BROADCAST_PLAYER_STATE);
        progressIntent.putExtra("state", playbackState);
        progressIntent.setPackage(getPackageName());
        sendBroadcast(progressIntent);
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                System.out.println("PLAYER BUFFERING");
                toggleMediaPlaybackState(true);
                break;
            case ExoPlayer.STATE_ENDED:
                System.out.println("PLAYER ENDED");
                toggleMediaPlaybackState(false);
                break;
            case ExoPlayer.STATE_IDLE:
                System.out.println("PLAYER IDLE");
                toggleMediaPlaybackState(false);
                break;
            case ExoPlayer.STATE_READY:
                System.out.println("PLAYER READY");
                toggleMediaPlaybackState(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException ex) {
        // Errors are only printed and the player is left in place. ExoPlayer moves to STATE_IDLE
        // after an error, which reaches onPlaybackStateChanged and marks the session stopped.
        System.out.println("PLAYER ERROR: " + ex);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Outside car UI mode, a loss stops the stream through a stop command and a later gain
        // restarts it through a play command. In car UI mode, a loss only drops the volume to 0.05
        // and a gain restores it to 1.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                System.out.println("AUDIO FOCUS GAIN");
                // Resumes only after an interruption this service recorded, and only if the player
                // was released. A ducked player still exists and just gets its volume back below.
                if(audioInterrupted && !Utility.isCarUiMode(this)){
                    audioInterrupted = false;
                    // Resume playback
                    if(BrandedApplication.getContext().getmPlayer() == null){
                        try {
                            Intent intent = new Intent(this, StreamService.class);
                            intent.setAction(ACTION_PLAYER_PLAY);
                            ContextCompat.startForegroundService(this, intent);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                // Runs on every gain, which also restores full volume after ducking.
                if(BrandedApplication.getContext().getmPlayer() != null) {
                    System.out.println("ANDROID AUTO SHOULD RAISE VOLUME");
                    BrandedApplication.getContext().getmPlayer().setVolume(1);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                System.out.println("AUDIO FOCUS LOSS");
                // Ignored while a podcast plays or when nothing plays. In that case
                // audioInterrupted stays false, so a later gain does not start the stream.
                if(BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    audioInterrupted = true;
                    // In car UI mode the player keeps running at 5% volume instead of stopping.
                    if(Utility.isCarUiMode(this)) {
                        System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                        BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                    } else {
                        try {
                            // audioInterrupted is already true here, so the stop() this command
                            // reaches keeps the focus listener registered and the later gain can
                            // resume.
                            Intent intent = new Intent(this, StreamService.class);
                            intent.setAction(ACTION_PLAYER_STOP);
                            ContextCompat.startForegroundService(this, intent);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Ducking lowers the volume both in and out of car UI mode and sets audioInterrupted.
            // Because the player still exists, a later gain only restores the volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if(BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    System.out.println("AUDIO FOCUS LOSS DUCK");
                    System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                    audioInterrupted = true;
                    BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                }
                break;
        }
    }

    /**
     * Called from onMetadata() when in break. Returns the label shown as track name
     * during the break.
     */
    private String breakLabel(){
        // The ad-free label applies only when the revenuecat_api_key string is non-empty, ads are
        // hidden and the ad_free_with_stream flag is on. In every other case the result is
        // "Commercial Break".
        if(getString(R.string.revenuecat_api_key).isEmpty() ||
                !BrandedApplication.getContext().isAdsHidden() || !getResources().getBoolean(R.bool.ad_free_with_stream)) {
            return commercialBreakString;
        } else {
            Realm realm = Realm.getDefaultInstance();
            try {
                // Exactly one adFreeFillLabel row gives its value. Zero or duplicate rows fall
                // back to "Ad-free content".
                RealmResults<Setting> setting = realm.where(Setting.class).equalTo("settingName", "adFreeFillLabel").findAll();
                if (setting.size() == 1) {
                    return setting.first().getSettingValue();
                } else {
                    return adFreeBreakString;
                }
            } finally {
                // The finally block closes the realm after the returned value has been read.
                realm.close();
            }
        }
    }

    private static void albumArtFailed(Intent intent){
        // Marks the intent so the album receiver ignores it.
        intent.putExtra("failed", true);
    }

    /**
     * Called from onMetadata() when receiving a new track and track artist.
     * This method downloads album art for passed in track and artist values
     * by checking API for now playing track/artist details. The returned track
     * and artist are checked against the passed in values to ensure album art
     * isn't provided for the wrong artist/track.
     */
    public static void downloadAlbumArtURL(final String artistName, final String trackName, final Context context) {
        // The millisecond timestamp appended as the query makes every request URL unique, so no
        // cached now-playing response is reused.
        long unixtime = new Date().getTime();
        String baseURL = Utility.buildBaseUrl(context);
        // When Utility.isRadiopup() is true, the station URL from StationManager replaces the base
        // URL.
        final String url = (Utility.isRadiopup() ? StationManager.getStationUrl() : baseURL) + nowPlayingEndpoint + "?" + unixtime;
        // The error listener is empty, so a failed request sends no broadcast and the notification
        // keeps its current icon.
        BrandedJsonObjectRequest request = new BrandedJsonObjectRequest(context, com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            final Intent intent = new Intent(BROADCAST_PLAYER_ALBUM);
                            // Find and parse artwork for current track and artist from widgets.
                            if (response.has("widgets")) {
                                JSONObject widgetsKey = response.getJSONObject("widgets");
                                if (widgetsKey.has("now-playing")) {
                                    JSONObject nowPlayingKey = widgetsKey.getJSONObject("now-playing");
                                    if (nowPlayingKey.has("dataDetails")) {
                                        JSONObject dataDetailsKey = nowPlayingKey.getJSONObject("dataDetails");
                                        if (dataDetailsKey.has("wo")) {
                                            JSONObject woKey = dataDetailsKey.getJSONObject("wo");
                                            if (woKey.has("track")) {
                                                JSONArray trackArray = woKey.getJSONArray("track");

                                                String artworkURL = "";
                                                boolean found = false;

                                                // Iterate through array of artworks provided for current station.
                                                for (int i = 0; i < trackArray.length(); i++) {
                                                    JSONObject trackObject = trackArray.getJSONObject(i);
                                                    // Run processing on track (if necessary fields are provided).
                                                    if (trackObject.has("song") &&
                                                            trackObject.has("artist") &&
                                                            trackObject.has("art")) {

                                                        // Save track and artist names from current JSON object.
                                                        String trackObjectName = trackObject.getString("song");
                                                        String artistObjectName = trackObject.getString("artist");

                                                        // Save art (image urls are stored in separate array in art object).
                                                        JSONObject artObject = trackObject.getJSONObject("art");

                                                        // Check that currently playing track and artist names on the stream match with API returned values.
                                                        if (artistName.toLowerCase().trim().contains(artistObjectName.toLowerCase().trim()) &&
                                                                trackName.toLowerCase().trim().contains(trackObjectName.toLowerCase().trim())) {
                                                            found = true;
                                                            if (artObject.has("medium")) {
                                                                artworkURL = artObject.getString("medium");
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }

                                                // If art couldn't be found for the track.
                                                if (!found || artworkURL.isEmpty()) {
                                                    albumArtFailed(intent);
                                                } else {
                                                    // Bump URL image size to 360x360.
                                                    artworkURL = artworkURL.replace("100x100", "360x360");
                                                    intent.putExtra("artworkURL", artworkURL);
                                                    // The requested track name travels with the URL, so
                                                    // the receiver can drop art for a track that has
                                                    // since changed.
                                                    intent.putExtra("trackName", trackName);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                albumArtFailed(intent);
                            }
                            // Send broadcast with album art URL so calling method can update.
                            if(context != null) {
                                intent.setPackage(context.getPackageName());
                                context.sendBroadcast(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // With a null context the request is built but never queued.
        if(context != null) {
            VolleySingleton.getInstance(context).addToRequestQueue(request);
        }
    }

    /**
     * Called from play() when started. Retrieves on air information for the station
     * (used during notification creation).
     */
    protected void downloadOnAirInfo(){
        // Build base URL for API retrieval.
        String apiURL = Utility.buildBaseUrl(this);

        // Make GET request to the API to get app home page information.
        final BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(this.getApplicationContext(), com.android.volley.Request.Method.GET, apiURL + "/app-homepage/", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Realm instances are bound to a thread, so this callback opens and closes
                        // its own instance.
                        Realm realm = Realm.getDefaultInstance();
                        if(realm != null) {
                            try {
                                // Save the latest on air person to local storage using Realm.
                                if(response.has("requiredSections")) {
                                    JSONObject requiredSectionsKey = response.getJSONObject("requiredSections");
                                    if(requiredSectionsKey.has("widget_onair")) {
                                        JSONObject widgetOnAirKey = requiredSectionsKey.getJSONObject("widget_onair");
                                        if(widgetOnAirKey.has("articles")){
                                            JSONArray articlesKey = widgetOnAirKey.getJSONArray("articles");
                                            realm.beginTransaction();
                                            // Existing OnAir rows are deleted first, so only one
                                            // row remains. sendNotification and
                                            // updateMediaMetaData read it with first().
                                            realm.where(OnAir.class).findAll().deleteAllFromRealm();
                                            realm.commitTransaction();

                                            realm.beginTransaction();
                                            // Only the first article is stored. Its title has HTML
                                            // entities decoded, and its phone comes from
                                            // on_air.phone when present.
                                            JSONObject onAirObject = articlesKey.getJSONObject(0);
                                            OnAir onAir = realm.createObject(OnAir.class);
                                            if(onAirObject.has("title")) {
                                                onAir.setName(Html.fromHtml(onAirObject.getString("title")).toString());
                                            }
                                            if(onAirObject.has("on_air")) {
                                                JSONObject onAirKey = onAirObject.getJSONObject("on_air");
                                                if(onAirKey.has("phone")) {
                                                    onAir.setPhone(onAirKey.getString("phone"));
                                                }
                                            }
                                            realm.commitTransaction();

                                            System.out.println(realm.where(OnAir.class).findAll());

                                            // Update song notification on main thread, unless
                                            // playback was stopped before the response arrived.
                                            if(BrandedApplication.getContext().isPlaying()) {
                                                sendNotification(true);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            realm.close();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                System.out.println(error);
            }
        });

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    public static String getFormattedArtist(){
        // When Utility.isRadiopup() is true, this returns the recent station's tagline or an empty
        // string. Otherwise it returns the artist decoded and upper-cased, so "Band &amp; Co"
        // gives "BAND & CO".
        if(Utility.isRadiopup()){
            Station station = StationManager.getRecentStation();
            return station != null ? station.getStationTagline() : "";
        } else {
            return Html.fromHtml(StreamService.artistName).toString().toUpperCase();
        }
    }

    public static String getFormattedTrack(){
        // This joins the names without decoding, giving " - " when both are empty. The other
        // branch returns the decoded track name.
        if(Utility.isRadiopup()){
            return StreamService.artistName + " - " + StreamService.trackName;
        } else {
            return Html.fromHtml(trackName).toString();
        }
    }

    @Override
    public void onDestroy() {
        System.out.println("SERVICE STOPPED");
        // The player is released directly rather than through releasePlayer(), so no stopped
        // notification is reposted. stopForeground(true) then removes the notification. Focus is
        // abandoned whatever audioInterrupted holds, then the session is released and the album
        // receiver unregistered.
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }
        stopForeground(true);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        if(mSession != null) {
            mSession.release();
        }
        if(playerAlbumReceiver != null) {
            unregisterReceiver(playerAlbumReceiver);
        }
    }

    /**
     * Calls the service's stop() directly when audio is about to become noisy. Any exception from
     * stop() is caught so it does not escape onReceive.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Stop playback when headphones are unplugged.
                if(BrandedApplication.getContext().isPlaying()) {
                    try {
                        stop();
                    } catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
