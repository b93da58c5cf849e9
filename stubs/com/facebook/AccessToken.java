// Stand-in for the Facebook SDK's AccessToken: Facebook Login is a sign-in service that cannot be
// reached from a JVM test run, so the stand-in login hands back a fixed token.
package com.facebook;

public class AccessToken {

    private final String _token;

    public AccessToken(String token) {
        _token = token;
    }

    public String getToken() {
        return _token;
    }
}
