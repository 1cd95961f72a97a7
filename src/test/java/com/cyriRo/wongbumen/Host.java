package com.cyriRo.wongbumen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the start example: runs the services that the app starts, as
 * Android would, and delivers what the app posts to its threads.
 */
final class Host {
    /** The running instance of each service class: Android hands a later start to it. */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what the app keeps in static fields, which outlive a Robolectric test, and its services. */
    static void reset() throws Exception {
        // Class name and static field pairs, each set back to null. A name that no longer matches
        // makes Class.forName or getDeclaredField throw.
        String[][] statics = {{"android.support.v4.content.LocalBroadcastManager", "instance"},
            {"com.cyriRo.wongbumen.Audioplayer_1613315968_f28bee1fab_PlaylistManager", "currentPlaylist"},
            {"com.cyriRo.wongbumen.Audioplayer_1613315972_edb543cf5b_PlaylistManager", "currentPlaylist"},
            {"com.cyriRo.wongbumen.AudioService", "playlist"},
            {"com.cyriRo.wongbumen.AudioCacheService", "cacheMaps"}};
        for (String[] name : statics) {
            Field field = Class.forName(name[0]).getDeclaredField(name[1]);
            // Lets private fields be set.
            field.setAccessible(true);
            field.set(null, null);
        }
        // Forgets the running services so the next start creates them anew.
        services.clear();
    }

    /** The local broadcasts with these actions, in the order they arrive. */
    static List<Intent> record(String... actions) {
        // Filled on the main thread as broadcasts are delivered; read it after runUntil.
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Matches broadcasts that carry the default category as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered. reset() drops it by clearing the LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) throws Exception {
        // The intent must name its service class; one without a component fails here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> service = (ServiceController<T>) services.get(type);
        // The first start creates the service. Later ones reuse it, as Android hands them to the
        // running instance.
        if (service == null) {
            service = Robolectric.buildService(type, intent).create();
            services.put(type, service);
        }
        // The start id is always 1.
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    /** Runs started services and the app's threads until done holds; fails after ten seconds. */
    static void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // A started service may start others, so the queue is drained until empty.
            for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
                start(started);
            }
            // The services' worker threads run freely; what they post to the main thread runs here.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Gives the worker threads time between passes.
            Thread.sleep(10);
        }
    }
}
