// Stand-in for the Facebook SDK's GraphRequest, written for this app: the "me" request answers from FacebookSdk.account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread with the asked "fields" (id and name when none are asked) of the
     * token's account, or null when the token is not that account's.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer(), new GraphResponse()));
    }

    private JSONObject answer() {
        JSONObject account = FacebookSdk.account;
        // A mismatch yields null with a bare response; the SDK's response would carry a
        // FacebookRequestError.
        if (account == null || accessToken == null || !account.optString("id").equals(accessToken.userId)) return null;
        JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                if (account.has(field.trim())) me.put(field.trim(), account.get(field.trim()));
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
