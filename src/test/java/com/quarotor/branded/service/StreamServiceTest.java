/*
 * Tests StreamService along the paths the app uses. AppHost delivers the service starts the app
 * requests, a JDK HttpServer on a free loopback port serves whatever bytes the site map holds for
 * each path, and a receiver collects every player broadcast into a list. Each test resets the
 * service's static track fields, starts a new server and host, and afterwards releases any player
 * and stops the server. The helpers read what the system would see: the notification's text and
 * first action, the shadowed MediaSession's metadata and callback, registered receivers, and Realm
 * records.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.quarotor.branded.AppHost;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.Station;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

/**
 * StreamService as the app joins it: started by intents, against a station site on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamServiceTest.SystemMediaSession.class)
public class StreamServiceTest {

    /** The radioPup build: the same app with its is_radiopup flag set. */
    public static class RadioPupApplication extends BrandedApplication {
        /**
         * Built once, so every getResources() call returns the same wrapped instance.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Uses the same assets, metrics and configuration as the base, so getBoolean is
                // the only thing that differs.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // is_radiopup answers true without consulting the resource value; every
                        // other id falls through to the real lookup.
                        return id == R.bool.is_radiopup || super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    /** The system's side of the media session, where the lock screen and the car read it and send their controls. */
    @Implements(MediaSession.class)
    public static class SystemMediaSession {
        /**
         * The last metadata the service set, read by sessionText and sessionArtWidth.
         */
        private MediaMetadata metadata;
        /**
         * Kept so tests can call onStop and onPlay the way a car or lock screen would. The handler
         * is ignored, so those calls run on the test thread.
         */
        private MediaSession.Callback callback;
        private boolean active;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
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
        protected boolean isActive() {
            return active;
        }

        @Implementation
        protected void release() {
            // Release only clears the active flag, which the destroy test checks.
            active = false;
        }
    }

    /**
     * Taken from the service itself, so the path the tests serve always matches the one the
     * service requests.
     */
    private static final String NOW_PLAYING = StreamService.nowPlayingEndpoint;

    /**
     * Maps a request path to a response body. It is a concurrent map because the server's thread
     * reads it while the test thread writes.
     */
    private final Map<String, byte[]> site = new ConcurrentHashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private String stream;
    private BrandedApplication app;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        // These fields are static and could otherwise carry one test's track into the next.
        StreamService.streamURL = null;
        StreamService.artistName = "";
        StreamService.trackName = "";
        StreamService.companionAdURL = "";
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = site.get(exchange.getRequestURI().getPath());
            // An unknown path answers 404, where a length of -1 means no body. A known path
            // answers 200 with the body's exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The query's source value is what playChoosesTheStreamUrl expects to see rewritten for
        // car mode.
        stream = base + "/live-aac-hlsc3.m3u8?source=TS-brandedApp";
        app = BrandedApplication.getContext();
        // AppHost stores this stream URL in Realm and points the base URL setting at the local
        // server.
        host = new AppHost(stream, base);
        host.listen(broadcasts::add);
    }

    @After
    public void tearDown() {
        // Releases a player a test left running, so its threads do not run on into the next test.
        if (app.getmPlayer() != null) {
            app.getmPlayer().release();
        }
        server.stop(0);
    }

    private StreamService play() {
        host.send(StreamService.ACTION_PLAYER_PLAY);
        // Idling the main looper runs the work the start posted before the service is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return host.streamService();
    }

    private void await(BooleanSupplier done) {
        // Steps the app in 100 ms host runs until the condition holds or 10 s of real time pass.
        // The assertion that follows then fails a timeout with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            host.run(100, () -> { });
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void serve(String path, String json) {
        site.put(path, json.getBytes(StandardCharsets.UTF_8));
    }

    private List<Intent> sent(String action) {
        // Idles first so broadcasts still queued on the main looper reach the list before it is
        // filtered.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                matching.add(intent);
            }
        }
        return matching;
    }

    private Intent last(String action) {
        List<Intent> matching = sent(action);
        return matching.isEmpty() ? null : matching.get(matching.size() - 1);
    }

    /**
     * Builds the ID3 frames the service parses: TPE1 for the artist and TIT2 for the title. A null
     * skips its frame, and any extra entries such as PRIV frames are appended.
     */
    private static Metadata id3(String artist, String title, Metadata.Entry... more) {
        List<Metadata.Entry> entries = new ArrayList<>();
        if (artist != null) {
            entries.add(new TextInformationFrame("TPE1", null, artist));
        }
        if (title != null) {
            entries.add(new TextInformationFrame("TIT2", null, title));
        }
        entries.addAll(List.of(more));
        return new Metadata(entries);
    }

    /**
     * A PRIV frame whose data is the UTF-8 text given; the tests put JSON such as in_break and
     * companion_url in it.
     */
    private static PrivFrame priv(String data) {
        return new PrivFrame("com.station", data.getBytes(StandardCharsets.UTF_8));
    }

    private String text() {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(host.notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String notificationAction() {
        // The first action's saved intent shows whether the button currently stops or plays.
        return shadowOf(host.notification().actions[0].actionIntent).getSavedIntent().getAction();
    }

    private static SystemMediaSession system(StreamService service) {
        // Shadow.extract reaches the SystemMediaSession state behind the compat session's
        // framework MediaSession.
        return Shadow.extract(service.mSession.getMediaSession());
    }

    private static String sessionText(StreamService service, String key) {
        return system(service).metadata.getString(key);
    }

    private static int sessionArtWidth(StreamService service) {
        // The tests tell images apart by width: 100 once art is loaded from the local site, and
        // 128 at start when no art has been fetched.
        return system(service).metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART).getWidth();
    }

    private boolean registered(BroadcastReceiver receiver) {
        // Compares receiver instances by identity, so only the exact object counts as registered.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(wrapper -> wrapper.broadcastReceiver == receiver);
    }

    private void carMode(boolean car) {
        // Sets the mode that Utility.isCarUiMode reads through UiModeManager.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(
                car ? Configuration.UI_MODE_TYPE_CAR : Configuration.UI_MODE_TYPE_NORMAL);
    }

    private <T> void store(Class<T> model, java.util.function.Consumer<T> fill) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The raw Class lets the generic model reach createObject. The object is filled inside the
        // transaction, before the commit makes it visible.
        fill.accept((T) realm.createObject((Class) model));
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void playStartsTheStoredStreamInTheForeground() {
        // The home page lists one on-air article, whose title later appears as "On Air: " plus
        // that title.
        serve("/app-homepage/", "{\"requiredSections\":{\"widget_onair\":{\"articles\":[{\"title\":\"Sam\"}]}}}");
        StreamService service = play();

        assertEquals(stream, StreamService.streamURL);
        assertTrue(app.isPlaying());
        // Before any stream metadata arrives, the first META broadcast carries an empty track
        // name.
        assertEquals("", last(StreamService.BROADCAST_PLAYER_META).getStringExtra("trackName"));
        // Checks that playback holds the Wi-Fi lock, requests audio focus with the service as
        // listener and registers the noisy-audio receiver.
        assertTrue(service.wifiLock.isHeld());
        assertSame(service, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener);
        assertTrue(registered(service.noisyAudioStreamReceiver));
        assertFalse(shadowOf(service).isForegroundStopped());
        // The posted notification is the foreground one, and while playing its first action is the
        // stop broadcast.
        assertSame(host.notification(), shadowOf(service).getLastForegroundNotification());
        assertEquals(StreamService.BROADCAST_PLAYER_STOP, notificationAction());
        // The on-air lookup goes over the network, so the text is awaited rather than asserted at
        // once.
        await(() -> text().equals("On Air: Sam"));
    }

    @Test
    public void playChoosesTheStreamUrl() {
        carMode(true);
        play();
        // In car mode "-AndroidAuto" is appended to the source query value.
        assertEquals(stream.replace("source=TS-brandedApp", "source=TS-brandedApp-AndroidAuto"), StreamService.streamURL);
        carMode(false);

        // The ad-free format only with the purchase; the same URL while playing is not restarted.
        app.setAdsHidden(true);
        play();
        // With ads hidden the format segment "aac-hlsc3" becomes "adfreeaac-hlsc3".
        assertEquals(stream.replace("aac-hlsc3", "adfreeaac-hlsc3"), StreamService.streamURL);
        ExoPlayer player = app.getmPlayer();
        int metas = sent(StreamService.BROADCAST_PLAYER_META).size();
        play();
        // Playing the same URL again keeps the same player instance and sends no new META
        // broadcast.
        assertSame(player, app.getmPlayer());
        assertEquals(metas, sent(StreamService.BROADCAST_PLAYER_META).size());

        app.setExternalStreamURL(base + "/external.m3u8");
        play();
        assertEquals(base + "/external.m3u8", StreamService.streamURL);
        // An external URL is used as it is and replaces the player.
        assertNotSame(player, app.getmPlayer());

        // A playing podcast is stopped through PodcastService, and the stream starts a second later.
        app.setAdsHidden(false);
        app.setPodcastPlaying(true);
        host.send(StreamService.ACTION_PLAYER_PLAY);
        // host.send delivers the PodcastService start at once, so the player is already released
        // and the external URL cleared.
        assertNull(app.getmPlayer());
        assertNull(app.getExternalStreamURL());
        // 1100 ms covers the one-second delay plus one 100 ms step. With ads no longer hidden, the
        // stored URL returns unchanged.
        host.run(1100, () -> { });
        assertEquals(stream, StreamService.streamURL);
        assertTrue(app.isPlaying());
        assertFalse(app.isPodcastPlaying());
    }

    @Test
    public void stopReleasesTheStreamAndPostsThePausedCard() {
        StreamService service = play();
        service.onMetadata(id3("Artist", "Title"));
        // Captured before stopping, so the check is on this instance whatever the field holds
        // afterwards.
        BroadcastReceiver noisy = service.noisyAudioStreamReceiver;

        host.send(StreamService.ACTION_PLAYER_STOP);

        assertNull(app.getmPlayer());
        assertFalse(service.wifiLock.isHeld());
        assertFalse(registered(noisy));
        assertEquals("", StreamService.trackName);
        // The notification stays after the stop, with empty text, and its action switches to play
        // while the service leaves the foreground.
        assertEquals("", text());
        assertEquals(StreamService.BROADCAST_PLAYER_PLAY, notificationAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notificationActionsStopAndPlayAndItsTapOpensTheApp() throws Exception {
        play();
        // Each run of 200 ms lets the broadcast reach the receiver and the resulting service start
        // be delivered.
        host.notification().actions[0].actionIntent.send();
        host.run(200, () -> { });
        assertNull(app.getmPlayer());

        host.notification().actions[0].actionIntent.send();
        host.run(200, () -> { });
        assertTrue(app.isPlaying());

        host.notification().contentIntent.send();
        // The notification's content intent opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipingTheAppAwayStopsAndRemovesTheNotification() {
        // onTaskRemoved with a null intent stops playback and removes the notification.
        play().onTaskRemoved(null);
        assertNull(app.getmPlayer());
        assertNull(host.notification());
    }

    @Test
    public void metadataShowsTheTrackAndLooksUpItsArt() {
        serve(NOW_PLAYING, "{}");
        StreamService service = play();
        // HTML entities in the ID3 text are decoded before the names are broadcast and shown.
        service.onMetadata(id3("Simon &amp; Garfunkel", "Mrs Robinson"));

        Intent meta = last(StreamService.BROADCAST_PLAYER_META);
        assertEquals("Simon & Garfunkel", meta.getStringExtra("artistName"));
        assertEquals("Mrs Robinson", meta.getStringExtra("trackName"));
        assertEquals("Simon & Garfunkel - Mrs Robinson", text());
        // No activity is started in the test, so isInBackground is true and the logged event
        // carries app_state=background.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("app_state=background"));
        // Even with the empty now-playing answer, an ALBUM broadcast still arrives.
        await(() -> last(StreamService.BROADCAST_PLAYER_ALBUM) != null);
    }

    @Test
    public void metadataRules() {
        StreamService service = play();
        service.onMetadata(id3(null, "Title only"));
        assertEquals("Title only", text());

        // An artist without a title keeps the on-air text.
        service.onMetadata(id3("Artist only", null));
        assertEquals("On Air", text());

        // A PRIV frame that is not JSON is ignored, and the artist and title frames beside it
        // still apply.
        service.onMetadata(id3("A", "T", priv("not json")));
        assertEquals("A", StreamService.artistName);
        assertEquals("T", StreamService.trackName);

        // A change of artist alone, or the same track again, is no change.
        int metas = sent(StreamService.BROADCAST_PLAYER_META).size();
        service.onMetadata(id3("B", "T"));
        service.onMetadata(id3("A", "T"));
        assertEquals("A", StreamService.artistName);
        assertEquals(metas, sent(StreamService.BROADCAST_PLAYER_META).size());

        // A PRIV frame with in_break true and no tags replaces the track with
        // commercialBreakString and stores the companion URL. It adds exactly one META broadcast.
        service.onMetadata(new Metadata(priv("{\"in_break\":true,\"companion_url\":\"" + base + "/ad\"}")));
        assertEquals(StreamService.commercialBreakString, last(StreamService.BROADCAST_PLAYER_META).getStringExtra("trackName"));
        assertEquals(base + "/ad", StreamService.companionAdURL);
        assertEquals(metas + 1, sent(StreamService.BROADCAST_PLAYER_META).size());
    }

    @Test
    public void albumArtIsShownInTheNotificationAndSession() throws IOException {
        // The feed lists the 100x100 art URL, but only the 360x360 path is served, so the art
        // shown must come from the rewritten URL.
        site.put("/art/360x360/cover.png", Files.readAllBytes(Paths.get("stubs/server/art.png")));
        serve(NOW_PLAYING, "{\"widgets\":{\"now-playing\":{\"dataDetails\":{\"wo\":{\"track\":[{\"song\":\"Song\",\"artist\":\"Artist\","
                + "\"art\":{\"medium\":\"" + base + "/art/100x100/cover.png\"}}]}}}}}");
        StreamService service = play();
        service.onMetadata(id3("Artist", "Song"));

        // The session art reaches width 100 only once the served image has loaded.
        await(() -> sessionArtWidth(service) == 100);
        assertEquals(base + "/art/360x360/cover.png", last(StreamService.BROADCAST_PLAYER_ALBUM).getStringExtra("artworkURL"));
        // The orange art, not the blue station logo.
        int corner = host.notification().getLargeIcon().getBitmap().getPixel(0, 0);
        assertTrue(Color.red(corner) > Color.blue(corner));
    }

    @Test
    public void albumArtRules() {
        String other = "{\"song\":\"Other\",\"artist\":\"Someone\",\"art\":{\"medium\":\"" + base + "/100x100/other.png\"}}";
        String first = "{\"song\":\"song\",\"artist\":\" ARTIST \",\"art\":{\"medium\":\"" + base + "/100x100/first.png\"}}";
        String second = "{\"song\":\"Song\",\"artist\":\"Artist\",\"art\":{\"medium\":\"" + base + "/100x100/second.png\"}}";
        serve(NOW_PLAYING, "{\"widgets\":{\"now-playing\":{\"dataDetails\":{\"wo\":{\"track\":[" + other + "," + first + "," + second + "]}}}}}");
        // The match tolerates differences in case, surrounding spaces and extra words in the
        // query. The earlier matching entry, first, wins over second, and its 100x100 URL is
        // rewritten to 360x360.
        StreamService.downloadAlbumArtURL("Artist feat. Guest", "The Song", app);
        await(() -> sent(StreamService.BROADCAST_PLAYER_ALBUM).size() == 1);
        assertEquals(base + "/360x360/first.png", last(StreamService.BROADCAST_PLAYER_ALBUM).getStringExtra("artworkURL"));

        // A matching track that has no medium art answers with the failed extra.
        serve(NOW_PLAYING, "{\"widgets\":{\"now-playing\":{\"dataDetails\":{\"wo\":{\"track\":["
                + "{\"song\":\"Song\",\"artist\":\"Artist\",\"art\":{\"small\":\"x\"}}]}}}}}");
        StreamService.downloadAlbumArtURL("Artist", "Song", app);
        await(() -> sent(StreamService.BROADCAST_PLAYER_ALBUM).size() == 2);
        assertTrue(last(StreamService.BROADCAST_PLAYER_ALBUM).getBooleanExtra("failed", false));

        // A reply without the now-playing widget also answers with the failed extra.
        serve(NOW_PLAYING, "{}");
        StreamService.downloadAlbumArtURL("Artist", "Song", app);
        await(() -> sent(StreamService.BROADCAST_PLAYER_ALBUM).size() == 3);
        assertTrue(last(StreamService.BROADCAST_PLAYER_ALBUM).getBooleanExtra("failed", false));

        // A server error sends nothing.
        site.remove(NOW_PLAYING);
        StreamService.downloadAlbumArtURL("Artist", "Song", app);
        // Two seconds of steps give a reply time to arrive, and the count stays at three.
        host.run(2000, () -> { });
        assertEquals(3, sent(StreamService.BROADCAST_PLAYER_ALBUM).size());
    }

    @Test
    public void onAirHostReplacesTheStoredOneAndShows() {
        store(OnAir.class, onAir -> onAir.setName("Old host"));
        serve("/app-homepage/", "{\"requiredSections\":{\"widget_onair\":{\"articles\":["
                + "{\"title\":\"Sam &amp; Alex\",\"on_air\":{\"phone\":\"555-0142\"}},{\"title\":\"Later\"}]}}}");
        play();
        await(() -> text().equals("On Air: Sam & Alex"));
        Realm realm = Realm.getDefaultInstance();
        // The stored old host is replaced rather than added to, leaving a single OnAir record.
        assertEquals(1, realm.where(OnAir.class).findAll().size());
        assertEquals("On Air: Sam & Alex", text());
    }

    @Test
    public void playerStateIsBroadcastAndSetOnTheSession() {
        // The site has no stream: the player buffers, fails and goes idle.
        StreamService service = play();
        await(() -> last(StreamService.BROADCAST_PLAYER_STATE) != null
                && last(StreamService.BROADCAST_PLAYER_STATE).getIntExtra("state", 0) == Player.STATE_IDLE);
        // The first state broadcast is buffering, and the idle state maps to a stopped session.
        assertEquals(Player.STATE_BUFFERING, sent(StreamService.BROADCAST_PLAYER_STATE).get(0).getIntExtra("state", 0));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, service.mSession.getController().getPlaybackState().getState());

        // Calling the player listener directly with READY sets the session to playing.
        service.onPlaybackStateChanged(Player.STATE_READY);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.mSession.getController().getPlaybackState().getState());
    }

    @Test
    public void audioFocusLossStopsAndGainRestarts() {
        StreamService service = play();
        // A focus loss only queues a stop start, which deliverServiceStarts then applies.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.deliverServiceStarts();
        assertNull(app.getmPlayer());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus starts playback again at full volume within the 200 ms run.
        host.run(200, () -> { });
        assertTrue(app.isPlaying());
        assertEquals(1f, app.getmPlayer().getVolume(), 0f);
    }

    @Test
    public void audioFocusRules() {
        StreamService service = play();
        ExoPlayer player = app.getmPlayer();
        carMode(true);
        // In car mode a loss ducks the same player to 0.05 instead of stopping it, and a gain
        // restores 1.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.deliverServiceStarts();
        assertSame(player, app.getmPlayer());
        assertEquals(0.05f, player.getVolume(), 0f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0f);

        carMode(false);
        // Outside car mode, a transient loss that allows ducking also ducks to 0.05.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.05f, player.getVolume(), 0f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        // A playing podcast keeps its own way with focus.
        app.setPodcastPlaying(true);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // While a podcast plays, no stop start is queued and the volume is left at 1.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1f, player.getVolume(), 0f);
    }

    @Test
    public void unpluggingHeadphonesStopsTheStream() {
        play();
        // The headphone-unplug broadcast reaches the noisy receiver and releases the player once
        // the looper idles.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getmPlayer());
    }

    @Test
    public void formattedArtistAndTrackDecodeEntities() {
        StreamService.artistName = "Hall &amp; Oates";
        StreamService.trackName = "Rich &amp; Famous";
        // The formatted artist is decoded and upper-cased; the formatted track is only decoded.
        assertEquals("HALL & OATES", StreamService.getFormattedArtist());
        assertEquals("Rich & Famous", StreamService.getFormattedTrack());
    }

    @Test
    @Config(application = RadioPupApplication.class)
    public void radioPupShowsTheStationInTextAndSession() throws IOException {
        site.put("/logo.png", Files.readAllBytes(Paths.get("stubs/server/art.png")));
        // Two stations are stored; the one with lastPlayed 2 is the most recent, so its tagline,
        // logo and URL are used.
        store(Station.class, station -> {
            station.setStationTagline("Old station");
            station.setLastPlayed(1);
        });
        store(Station.class, station -> {
            station.setStationTagline("The Hits");
            station.setStationLogo(base + "/logo.png");
            station.setStationUrl(base + "/station");
            station.setLastPlayed(2);
        });
        // The now-playing path is served under the station's own URL.
        serve("/station" + NOW_PLAYING, "{}");
        StreamService service = play();
        // Before any metadata the session shows the tagline as artist and "radioPup" as title, and
        // its art is the logo at width 100.
        assertEquals("The Hits", sessionText(service, MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("radioPup", sessionText(service, MediaMetadata.METADATA_KEY_TITLE));
        await(() -> sessionArtWidth(service) == 100);

        service.onMetadata(id3("A", "B"));
        // Once metadata arrives, artist and track are joined as "A - B" for the session title and
        // formatted track, while the notification text and formatted artist stay the tagline.
        assertEquals("A - B", sessionText(service, MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("The Hits", text());
        assertEquals("The Hits", StreamService.getFormattedArtist());
        assertEquals("A - B", StreamService.getFormattedTrack());
        // The art is asked of the station's own site.
        await(() -> last(StreamService.BROADCAST_PLAYER_ALBUM) != null);
    }

    @Test
    public void sessionMetadataFallsBackToAppNameAndOnAirHost() {
        store(OnAir.class, onAir -> onAir.setName("Sam"));
        StreamService service = play();
        // Without metadata the session shows the app name as artist and the stored on-air host as
        // title, with the 128-wide default art.
        assertEquals(app.getString(R.string.app_name), sessionText(service, MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Sam", sessionText(service, MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(128, sessionArtWidth(service));

        service.onMetadata(id3("Artist", "Song"));
        assertEquals("Artist", sessionText(service, MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Song", sessionText(service, MediaMetadata.METADATA_KEY_TITLE));
    }

    @Test
    public void breakLabelStaysCommercialWithoutThePurchaseKey() {
        app.setAdsHidden(true);
        store(Setting.class, setting -> {
            setting.setSettingName("adFreeFillLabel");
            setting.setSettingValue("Music without ads");
        });
        StreamService service = play();
        service.onMetadata(new Metadata(priv("{\"in_break\":true}")));
        // Even with ads hidden and an adFreeFillLabel setting stored, a break still sets the track
        // to commercialBreakString.
        assertEquals(StreamService.commercialBreakString, StreamService.trackName);
    }

    @Test
    public void theCarsSessionControlsDriveTheStream() {
        StreamService service = play();
        // The browser gets a root, and the session is active for the car to control.
        assertNotNull(service.onGetRoot("com.car", 1, null));
        assertTrue(service.mSession.isActive());
        // The callback stored by the shadow stands for the car's stop button; each 200 ms run
        // delivers the service start it causes.
        system(service).callback.onStop();
        host.run(200, () -> { });
        assertNull(app.getmPlayer());

        system(service).callback.onPlay();
        host.run(200, () -> { });
        assertTrue(app.isPlaying());
    }

    @Test
    public void destroyReleasesPlayerSessionAndAlbumReceiver() {
        StreamService service = play();
        // Destroying releases the player, deactivates the session and unregisters the ALBUM
        // receiver that had the service as its context.
        service.onDestroy();
        assertNull(app.getmPlayer());
        assertFalse(service.mSession.isActive());
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(wrapper ->
                wrapper.context == service && wrapper.intentFilter.hasAction(StreamService.BROADCAST_PLAYER_ALBUM)));
    }
}
