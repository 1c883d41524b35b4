// Stand-in for Firebase's FirebaseTooManyRequestsException, written for this app: the quota failure the app's verification callbacks test for.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
