// Stand-in for Firebase Cloud Messaging's service: push delivery needs Google's servers and a
// device, neither of which exists here. Nothing calls onMessageReceived on its own; a test hands a
// RemoteMessage to it directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each push message; the default does nothing. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
