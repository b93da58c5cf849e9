// Stand-in for the Facebook SDK's FacebookCallback: Facebook Login is a sign-in service that
// cannot be reached from a JVM test run.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
