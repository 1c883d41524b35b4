// Stand-in for Firebase Auth's FirebaseAuth, written for this app: a phone sign-in succeeds only with the code PhoneAuthProvider issued for that verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String code = credential.verificationId == null ? null : PhoneAuthProvider.ISSUED_CODES.get(credential.verificationId);
        if (code == null || !code.equals(credential.smsCode)) {
            // The task is already complete on return, unlike the service's, which finishes later.
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid."));
        }
        FirebaseUser user = new FirebaseUser();
        return Tasks.<AuthResult>forResult(() -> user);
    }
}
