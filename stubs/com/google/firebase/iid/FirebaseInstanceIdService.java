// Stand-in for Firebase Instance ID's service: tokens come from Google's servers, which cannot be
// reached here, and the stand-in token never changes, so nothing calls onTokenRefresh on its own.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the token changes; the default does nothing. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
