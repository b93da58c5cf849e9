// Stand-in for Twitter's TwitterSession: Twitter login is a sign-in service that cannot be reached
// from a JVM test run.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken _authToken;
    private final long _userId;
    private final String _userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        _authToken = authToken;
        _userId = userId;
        _userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return _authToken;
    }

    public long getUserId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }
}
