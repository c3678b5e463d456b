/*
 * Fakes host state for the app's tests: which package owns the top running task, the notifications
 * currently posted, and a local HTTP server that hands out a picture.
 */
package com.torletor.adrina;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** What the tests do in the host's place: the running tasks, and a picture served on this machine. */
final class TestHost {

    private TestHost() {
    }

    /**
     * Replaces the running task list with one task whose top activity is in the given package;
     * tests pass the app's own package for foreground and another one for background.
     */
    static void setTopTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Top");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    static List<Notification> notifications() {
        Application app = RuntimeEnvironment.getApplication();
        // The notifications posted through the NotificationManager shadow and not cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Serves the launcher icon's PNG at /pic.png on 127.0.0.1. */
    static HttpServer servePicture() throws IOException {
        // The path is relative to the working directory, so tests must run from the module root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Port 0 picks a free port; callers read it from getAddress() and must stop the server
        // themselves.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            // Every request gets the whole PNG, with its exact length as content length.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return server;
    }
}
