// Stand-in for the Facebook SDK's FacebookSdk, written for this app: holds the Facebook account that logins report.
package com.facebook;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * account holds the Graph fields of the account (id, name, email, first_name, last_name,
 * picture {data {url}}); a test sets it, or the start command with -Dfacebook.account=JSON.
 * With no account a login is cancelled; with one that lacks an id it fails.
 */
public final class FacebookSdk {
    public static volatile JSONObject account;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        String json = System.getProperty("facebook.account");
        if (account != null || json == null) return;
        try {
            account = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("FacebookSdk", "facebook.account is not a JSON object", e);
        }
    }
}
