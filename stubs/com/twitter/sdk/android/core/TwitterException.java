// Stand-in for Twitter's TwitterException: Twitter login is a sign-in service that cannot be
// reached from a JVM test run.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
