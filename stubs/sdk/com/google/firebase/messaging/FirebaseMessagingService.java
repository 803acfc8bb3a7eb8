// Stand-in for Firebase Cloud Messaging's messaging service (push service): the system starts the
// app's subclass and calls onMessageReceived() with each pushed message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
