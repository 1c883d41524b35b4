// Stand-in for the Facebook SDK's LoginManager, written for this app: logs in as FacebookSdk.account without any Facebook screen.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The callbackManager is ignored; the SDK routes login results through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Reports on the main thread, as after the login screen: success with a new token for the held
     * account, cancel when none is held, an error when it has no id.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = this.callback;
        JSONObject account = FacebookSdk.account;
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account == null) callback.onCancel();
            else if (account.optString("id").isEmpty()) callback.onError(new FacebookException("The Facebook account has no id"));
            else callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString(), account.optString("id"))));
        });
    }

    /** The stand-in keeps no session between logins, so there is nothing to clear. */
    public void logOut() {
    }
}
