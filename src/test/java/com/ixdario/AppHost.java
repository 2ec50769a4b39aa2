/*
 * Brings up the app's SDK inside a Robolectric test the way the launcher would. startSdk fixes the
 * order: service binders first so bindService can connect, then the stored friends, then
 * ListenerDispatcher as agent listener, then init, then awaitCore. awaitCore and deliver move the
 * core's work forward by idling the main looper around NativeCore.awaitDelivered. query runs Room
 * reads on the database's own executor and hands results back across a latch.
 */
package com.ixdario;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.ixdario.meeting.dao.AbstractDatabase;
import com.ixdario.meeting.listeners.ListenerDispatcher;
import com.ixdario.meeting.users.UserManager;
import com.ixdario.nativecore.NativeCore;
import com.ixdario.sdk.agent.AgentConfig;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.sdk.service.MediaCodecService;
import com.ixdario.sdk.service.MessageService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric: the service binders bindService hands
 * over, and the SDK start-up the launcher performs.
 */
public final class AppHost {
    /** UserManager keeps the friends it loaded for the life of the process, as the launcher loads them once. */
    private static boolean usersLoaded;

    /**
     * Static helpers only; no instances.
     */
    private AppHost() {
    }

    /** Registers the binders of MessageService and MediaCodecService for the app's bindService. */
    public static void registerServiceBinders(Application app) {
        ShadowApplication shadow = shadowOf(app);
        Intent message = new Intent(app, MessageService.class);
        // Each service is built and created by Robolectric, and the binder from its onBind is
        // registered, so the app's bindService gets that live instance.
        IBinder messageBinder = Robolectric.buildService(MessageService.class, message).create().get().onBind(message);
        shadow.setComponentNameAndServiceForBindServiceForIntent(message, new ComponentName(app, MessageService.class), messageBinder);
        Intent media = new Intent(app, MediaCodecService.class);
        IBinder mediaBinder = Robolectric.buildService(MediaCodecService.class, media).create().get().onBind(media);
        shadow.setComponentNameAndServiceForBindServiceForIntent(media, new ComponentName(app, MediaCodecService.class), mediaBinder);
    }

    /** Loads the stored friends into UserManager, once per process as the launcher does. */
    public static void loadUsers(Application app) {
        // The flag is static, so within one JVM only the first call loads the friends and later
        // starts reuse them.
        if (!usersLoaded) {
            UserManager.getInstance().init(app);
            usersLoaded = true;
        }
    }

    /** Starts the SDK as LauncherActivity does, with ListenerDispatcher as listener, and waits until the core runs. */
    public static void startSdk(Application app, File workDir) {
        startSdk(app, workDir, false);
    }

    /** The same, for a box (host) build when box is set. */
    public static void startSdk(Application app, File workDir, boolean box) {
        // Binders are registered before init, because init leads to the services being bound.
        registerServiceBinders(app);
        loadUsers(app);
        ListenerDispatcher.getInstance().init(app);
        // Set before init, so the first callbacks of the starting core already reach
        // ListenerDispatcher.
        AgentHolder.getAgent().setAgentListener(ListenerDispatcher.getInstance());
        AgentConfig config = new AgentConfig();
        config.workDir = workDir.getAbsolutePath();
        config.isDevice = box;
        AgentHolder.getAgent().init(app, config);
        awaitCore();
    }

    /** Waits until the core runs and its first records are handled (the services bind on the main thread). */
    public static void awaitCore() {
        // Idled first so the main-thread service binding happens and the core can start.
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s until getToxID returns a non-empty id; on timeout it
        // carries on to deliver without failing.
        while (AgentHolder.getAgent().getToxID().isEmpty() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        deliver();
    }

    /** Stops the SDK, so that the next start is a full one. */
    public static void stopSdk() {
        AgentHolder.getAgent().deInit();
        // Idled so that main-thread work queued by deInit runs before the next start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the core's records to be handled, then runs what they posted to the main thread. */
    public static void deliver() {
        NativeCore.awaitDelivered();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a query after the database work queued so far, off the main thread as Room wants. */
    public static <T> T query(Callable<T> query) {
        AbstractDatabase db = AbstractDatabase.getInstance(null);
        // The one-element array carries either the value or the thrown exception out of the
        // executor thread, and the latch marks completion.
        Object[] result = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind the work already on the database executor, so the query sees that work's
        // effects.
        db.execute(() -> {
            try {
                result[0] = query.call();
            } catch (Exception e) {
                result[0] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            // Fails after 5 s instead of blocking the test forever.
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("database query timed out");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Any Exception in the slot, thrown or returned, is rethrown wrapped in
        // IllegalStateException.
        if (result[0] instanceof Exception) {
            throw new IllegalStateException((Exception) result[0]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so the awaitCore loop keeps polling
            // until its deadline.
            Thread.currentThread().interrupt();
        }
    }
}
