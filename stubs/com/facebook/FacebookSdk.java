// Stand-in for the Facebook SDK's FacebookSdk: Facebook Login is a sign-in service that cannot be
// reached from a JVM test run; the stand-in needs no set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static synchronized void sdkInitialize(Context applicationContext) {
    }
}
