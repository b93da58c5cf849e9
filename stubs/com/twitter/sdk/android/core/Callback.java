// Stand-in for Twitter's Callback: Twitter login is a sign-in service that cannot be reached from
// a JVM test run.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
