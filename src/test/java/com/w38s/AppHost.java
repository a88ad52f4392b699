package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import model.AppConfig;
import stubserver.ResellerServer;
import util.NetworkTask;

/**
 * Does the device's part for the start and the tests: the stub server on loopback, the base-URL
 * setting pointed at it, a signed-in session as a sign-in stores it, and Picasso's provider.
 */
final class AppHost {
    static ResellerServer server;

    private AppHost() {
    }

    static ResellerServer start() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = ResellerServer.start(Paths.get("stubs/server/data.json"));
        Application app = RuntimeEnvironment.getApplication();
        JSONObject account = server.account();
        SharedPreferences.Editor editor = AppConfig.getInstance(app).getPreferences().edit()
                .putString("base_url", server.baseUrl());
        for (String key : new String[]{"username", "password", "account_id", "auth_token"}) {
            editor.putString(key, account.getString(key));
        }
        editor.commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        return server;
    }

    /**
     * Starts an activity as the device does: its first frame is drawn before the server's first
     * answer arrives.
     */
    static <T extends Activity> T launch(Class<T> screen, Intent intent) throws InterruptedException {
        server.hold();
        T activity;
        try {
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } finally {
            server.release();
        }
        settle();
        return activity;
    }

    /** Lets the server's replies arrive and the main thread run what they post. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A slow machine: wait for requests still under way, then run what their replies post.
        for (int i = 0; i < 250 && requestsUnderWay(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean requestsUnderWay() {
        try {
            Field executor = NetworkTask.class.getDeclaredField("EXECUTOR");
            executor.setAccessible(true);
            return ((ThreadPoolExecutor) executor.get(null)).getActiveCount() > 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
