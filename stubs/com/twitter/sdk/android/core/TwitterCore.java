// Stand-in for TwitterCore: Twitter login is a sign-in service whose authorize activity cannot be
// had on a JVM. A login succeeds at once for one fixed stand-in identity: its session (token and
// secret) is handed to the callback on the main looper, as the real result would be.
package com.twitter.sdk.android.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TwitterCore {

    public static final String STANDIN_TOKEN = "twitter-standin-token";
    public static final String STANDIN_SECRET = "twitter-standin-secret";
    public static final long STANDIN_USER_ID = 1000000001L;
    public static final String STANDIN_USER_NAME = "twitter_standin";

    private static TwitterCore _instance;

    public static synchronized TwitterCore getInstance() {
        if (_instance == null) {
            _instance = new TwitterCore();
        }
        return _instance;
    }

    public void logIn(Activity activity, final Callback<TwitterSession> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TwitterSession session = new TwitterSession(new TwitterAuthToken(STANDIN_TOKEN, STANDIN_SECRET),
                        STANDIN_USER_ID, STANDIN_USER_NAME);
                callback.success(new Result<>(session));
            }
        });
    }
}
