// Stand-in for the Facebook SDK's LoginResult: Facebook Login is a sign-in service that cannot be
// reached from a JVM test run.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken _accessToken;

    public LoginResult(AccessToken accessToken) {
        _accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return _accessToken;
    }
}
