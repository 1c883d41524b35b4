package com.it.squads.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.it.squads.chat.utils.SocketHelper;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The application: owns the one chat socket (on BaseInterface.CHAT_URL) and tracks whether an
 * activity is on screen. The time the user was last in the app goes to AppSession, where
 * ChatService reads it to drop the socket once the app has been in the background for a while.
 */
public class AppController extends Application implements Application.ActivityLifecycleCallbacks {

    private static AppController instance;
    /**
     * Started minus stopped activities. When one activity opens another, the new one starts before
     * the old one stops, so the count stays above 0.
     */
    private static int startedActivities = 0;

    private Socket socket;

    public static AppController getInstance() {
        return instance;
    }

    public static boolean isApplicationInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        try {
            // IO.socket only builds the client. Nothing connects until connectSocket is called.
            socket = IO.socket(BaseInterface.CHAT_URL);
        } catch (URISyntaxException e) {
            // A malformed CHAT_URL stops the app from starting.
            throw new RuntimeException(e);
        }
        // SocketHelper shares this same socket instance.
        SocketHelper.INSTANCE.setMSocket(socket);
    }

    public Socket getSocket() {
        return socket;
    }

    /** Listeners (login on connect) are attached by ChatService; this only opens the connection. */
    public void connectSocket() {
        if (!socket.connected()) {
            socket.connect();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The time is stamped on both resume and pause, so it is current when the app leaves the
        // screen.
        AppSession.Companion.getInstance(this).setLastActiveTime();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppSession.Companion.getInstance(this).setLastActiveTime();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
