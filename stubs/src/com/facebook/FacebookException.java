// Stand-in for the Facebook SDK's FacebookException, written for this app: a failed login.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
