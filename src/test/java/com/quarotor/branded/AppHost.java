package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.service.StreamService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.realm.Realm;

/**
 * The host's part that Robolectric leaves out: it delivers the service starts the app asks for,
 * and runs the main looper in small steps beside ExoPlayer's and Volley's own threads.
 */
public class AppHost {

    private final BrandedApplication app = BrandedApplication.getContext();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    /** Stores the stream URL as the app's stream settings do, and points the app at the site. */
    public AppHost(String streamUrl, String siteUrl) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(StreamingPlayer.class).setHlsUrl(streamUrl);
        realm.commitTransaction();
        realm.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Utility.BASE_URL_SETTING, siteUrl).commit();
    }

    /** Hands each broadcast of the player (META, STATE, ALBUM) to the listener. */
    public void listen(Consumer<Intent> listener) {
        IntentFilter filter = new IntentFilter(StreamService.BROADCAST_PLAYER_META);
        filter.addAction(StreamService.BROADCAST_PLAYER_STATE);
        filter.addAction(StreamService.BROADCAST_PLAYER_ALBUM);
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.accept(intent);
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void send(String action) {
        app.startForegroundService(new Intent(app, StreamService.class).setAction(action));
        deliverServiceStarts();
    }

    public StreamService streamService() {
        return (StreamService) service(StreamService.class.getName()).get();
    }

    private ServiceController<? extends Service> service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Starts each service the app asked to start, as the system would. */
    public void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the app for the given time: 100 ms steps of the main looper with a short real sleep. */
    public void run(long millis, Runnable eachStep) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliverServiceStarts();
            eachStep.run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(StreamService.NOTIFICATION_ID);
    }
}
