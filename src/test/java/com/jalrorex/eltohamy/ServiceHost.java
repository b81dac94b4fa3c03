package com.jalrorex.eltohamy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part for services, which Robolectric only records: creates each service once,
 * delivers the recorded starts to onStartCommand with rising start ids, answers binds with the
 * service's binder, runs the main looper and waits for IntentService workers. A service that is
 * not bound and stops itself (stopSelf(), or stopSelf(id) with its latest start id) is destroyed;
 * a later start creates a new one. AsyncTasks run their background part at once.
 * Call service(type) before the code under test binds to that service.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int binds;

    ServiceHost() {
        // Background work then runs synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The running service of a type, created when there is none; binds to it get its binder. */
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            // A new instance counts from 0 again, so its first start gets id 1.
            startIds.put(type, 0);
            Intent intent = new Intent(app, type);
            // Only binds made after this registration get this binder, which is why service(type)
            // must come first.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), service.onBind(intent));
        }
        return type.cast(service);
    }

    /** Delivers the recorded starts and binds and runs the main looper, not waiting for workers. */
    void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Robolectric records a bind as a start too; a bind intent names only the service.
            if (intent.getAction() == null && intent.getExtras() == null
                    && shadowOf(app).getBoundServiceConnections().size() > binds) {
                binds++;
                bound.add(type);
                service(type);
                continue;
            }
            Service service = service(type);
            int startId = startIds.get(type) + 1;
            startIds.put(type, startId);
            service.onStartCommand(intent, 0, startId);
            stopIfStopped(type);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps and waits for the IntentService workers until no start, message or work is left. */
    void run() {
        do {
            step();
            // The keys are copied because stopIfStopped may remove an entry.
            for (Class<?> type : new ArrayList<>(services.keySet())) {
                Service service = services.get(type);
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    stopIfStopped(type);
                }
            }
        } while (shadowOf(app).peekNextStartedService() != null
                || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Steps until the condition holds, for work the host does not wait for (a running download). */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives other threads up to 10 s, polling every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            step();
        }
    }

    private void stopIfStopped(Class<?> type) {
        Service service = services.get(type);
        ShadowService shadow = shadowOf(service);
        if (shadow.isStoppedBySelf() && !bound.contains(type)) {
            int id = shadow.getStopSelfId();
            // The flags are reset so the same stop is not acted on again.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            // Id 0 means stopSelf(). An older start id leaves the service running, because a later
            // start is still pending.
            if (id == 0 || id == startIds.get(type)) {
                services.remove(type);
                service.onDestroy();
            }
        }
    }
}
