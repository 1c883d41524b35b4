// Stand-in for Firebase Messaging's FirebaseMessagingService, written for this app: a message is delivered by starting the service with the data payload as string extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {
    private static boolean tokenReported;

    /** The first service started in this process is told the device token, as on a fresh install. */
    @Override
    public void onCreate() {
        super.onCreate();
        if (!tokenReported) {
            tokenReported = true;
            onNewToken(FirebaseInstanceId.getInstance().getToken());
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
