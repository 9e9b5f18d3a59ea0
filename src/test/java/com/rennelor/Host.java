/*
 * Stands in for the system's service handling in tests. service() creates each Service class once,
 * keyed by class name, and registers its binder for bindService with the actions the app binds
 * with. deliver() drains Robolectric's queue of started-service intents, skips those that were
 * really binds, logs the rest in delivered and calls onStartCommand on the shared instance.
 * runUntil combines delivery with the looper wait in Broadcasts, so intents a service starts while
 * running are delivered on the next step.
 */
package com.rennelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app's services: each service class gets one real instance, the
 * intents the app starts are handed to it, and bindService connects to it.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so every lookup for one class returns the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Every intent handed to a service, in order. */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Incremented before each delivery, so start ids run 1, 2, 3 across all services.
     */
    private int startId;

    Host() {
        Broadcasts.forgetEarlierReceivers();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // The service is created but never started here; its starts come only from deliver.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            // An empty intent is enough to get the binder; a service that returns null gets no
            // bind registration.
            IBinder binder = service.onBind(new Intent());
            if (binder != null) {
                ShadowApplication shadow = shadowOf(app);
                // Binding with no action, with START or with PLAY all connect to this same
                // instance and binder.
                for (String action : new String[]{null, "com.rennelor.audio.action.START", "com.rennelor.audio.action.PLAY"}) {
                    shadow.setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(action, null, app, type), new ComponentName(app, type), binder);
                }
            }
        }
        return (T) service;
    }

    /** Hands every intent started so far to its service. */
    void deliver() {
        // Reads the queue until it returns null, so intents queued by earlier deliveries in this
        // pass are handed over too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric lists the intents the app binds with among the started ones; the app
                // only binds with START and with an AudioCacheService intent without action.
                if ("com.rennelor.audio.action.START".equals(intent.getAction())
                        || intent.getAction() == null && type == AudioCacheService.class) {
                    continue;
                }
                delivered.add(intent);
                // Flags are always 0.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers started intents and runs the main looper until the condition holds. */
    void runUntil(String what, BooleanSupplier condition) {
        // Delivery runs before each check, so intents started during the previous looper step
        // reach their services before the condition is tested.
        Broadcasts.runUntil(what, () -> {
            deliver();
            return condition.getAsBoolean();
        });
    }
}
