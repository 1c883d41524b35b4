// Stand-in for Firebase Auth's AuthResult, written for this app: the outcome of a successful sign-in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
