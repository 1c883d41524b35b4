// Stand-in for the Facebook SDK's LoginButton, written for this app: a button whose click runs the stand-in LoginManager login.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;
    private List<String> readPermissions = new ArrayList<>();
    private Fragment fragment;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Logs in, reporting to this button's callback. */
    @Override
    public boolean performClick() {
        // Always logs in; the SDK's button logs out when a user is already logged in.
        super.performClick();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, callback);
        loginManager.logInWithReadPermissions(fragment, readPermissions);
        return true;
    }
}
