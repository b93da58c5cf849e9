// Stand-in for Fabric: Fabric only sets up the Twitter sign-in service, which cannot be reached
// from a JVM test run; the stand-in kits need no set-up.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric _instance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (_instance == null) {
            _instance = new Fabric();
        }
        return _instance;
    }
}
