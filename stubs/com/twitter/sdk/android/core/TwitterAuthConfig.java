// Stand-in for Twitter's TwitterAuthConfig: Twitter login is a sign-in service that cannot be
// reached from a JVM test run, so the app's key and secret are not used.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
