// Stand-in for Firebase's FirebaseInstanceId, written for this app: gives this process one device token (settable by tests in deviceToken).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    public static volatile String deviceToken = "stand-in-token-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return deviceToken;
    }
}
