package com.velbetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs started services as Android would: one instance of each service at a time, every start
 * request handed to its onStartCommand, the workers waited for, the broadcasts delivered, and a
 * service that stopped itself destroyed once its work is done.
 */
final class Services {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Services() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
        return (T) controller.get();
    }

    /** Hands every start request the app made to its service. */
    static void deliver() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(next);
        }
    }

    /** Runs all that was started until nothing is left to do. */
    static void settle() throws InterruptedException {
        boolean busy;
        do {
            deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            CountDownLatch tasksDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            tasksDone.await(10, TimeUnit.SECONDS);
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
        } while (busy || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        running.values().removeIf(controller -> {
            boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
            if (stopped) {
                controller.destroy();
            }
            return stopped;
        });
    }

    static void reset() {
        running.values().forEach(ServiceController::destroy);
        running.clear();
    }
}
