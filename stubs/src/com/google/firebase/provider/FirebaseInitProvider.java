// Stand-in for Firebase's FirebaseInitProvider, written for this app: started with the app, it hands the device token to the app's messaging service, as Firebase does on a new install.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseInitProvider extends ContentProvider {
    /** The token arrives once the app has started, as Firebase's does after its first fetch. */
    @Override
    public boolean onCreate() {
        // Firebase initializes FirebaseApp here; this stub only posts a token delivery.
        new Handler(Looper.getMainLooper()).post(() -> FirebaseMessagingService.deliverNewToken(getContext()));
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
