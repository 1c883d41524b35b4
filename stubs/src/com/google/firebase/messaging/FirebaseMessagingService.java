// Stand-in for Firebase Messaging's FirebaseMessagingService, written for this app: a message is delivered by starting the service with the data payload as string extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {
    /** Hands the device token to the app's service for com.google.firebase.MESSAGING_EVENT, as Firebase does when it gets a new token. */
    public static void deliverNewToken(Context context) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                // The service is built by reflection, not started by the system, so its onCreate
                // never runs.
                FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(info.serviceInfo.name).newInstance();
                service.attachBaseContext(context.getApplicationContext());
                service.onNewToken(FirebaseInstanceId.getInstance().getToken());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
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
