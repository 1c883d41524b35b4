// Stand-in for Firebase's FirebaseException, written for this app: the failure type of the Firebase stand-ins.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
