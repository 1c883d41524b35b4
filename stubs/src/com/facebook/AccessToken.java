// Stand-in for the Facebook SDK's AccessToken, written for this app: the token of a logged-in account, naming whose fields Graph requests read.
package com.facebook;

public final class AccessToken {
    final String token;
    final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }
}
