/*
 * Stand-in for the Facebook SDK's AccessToken. No Facebook server is reachable, so the token
 * carries the profile that the login's result Intent handed back (see login/LoginManager); the
 * "me" GraphRequest answers from it.
 */
package com.facebook;

public class AccessToken {
    private final String userId;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }
}
