// Stand-in for Firebase Auth's FirebaseUser, written for this app: the signed-in user that a sign-in result carries.
package com.google.firebase.auth;

public class FirebaseUser {
    FirebaseUser() {
    }
}
