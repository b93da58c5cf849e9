// Stand-in for the Facebook SDK's CallbackManager: Facebook Login is a sign-in service, and the
// stand-in LoginManager delivers its result itself, so no activity result carries anything here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
