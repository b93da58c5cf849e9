// Stand-in for Twitter's Result: Twitter login is a sign-in service that cannot be reached from a
// JVM test run.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
