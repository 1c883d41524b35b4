// Stand-in for Firebase Auth's PhoneAuthProvider, written for this app: issues a verification code itself instead of sending an SMS.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * A number of 8 to 15 digits (an optional leading +, spaces, dashes, dots and brackets allowed)
 * gets a six-digit code, readable by tests in lastCode; anything else fails as invalid.
 */
public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued codes by verification id. */
    static final Map<String, String> ISSUED_CODES = new ConcurrentHashMap<>();
    public static volatile String lastVerificationId;
    public static volatile String lastCode;

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Reports to callbacks through executor, as the service would after its round trip. */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor, OnVerificationStateChangedCallbacks callbacks) {
        String digits = phoneNumber == null ? "" : phoneNumber.replaceAll("[\\s().-]", "");
        if (!digits.matches("\\+?[0-9]{8,15}")) {
            executor.execute(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect: " + phoneNumber)));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        ISSUED_CODES.put(verificationId, code);
        lastVerificationId = verificationId;
        lastCode = code;
        executor.execute(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
