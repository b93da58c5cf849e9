// Stand-in for the Facebook SDK's LoginManager: Facebook Login is a sign-in service whose login
// activity cannot be had on a JVM. A login succeeds at once for one fixed stand-in identity: its
// token is handed to the registered callback on the main looper, as the real result would be.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    public static final String STANDIN_TOKEN = "facebook-standin-token";

    private static LoginManager _instance;

    private FacebookCallback<LoginResult> _callback;

    public static synchronized LoginManager getInstance() {
        if (_instance == null) {
            _instance = new LoginManager();
        }
        return _instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        _callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = _callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(STANDIN_TOKEN)));
                }
            }
        });
    }
}
