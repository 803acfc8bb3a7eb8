// Stand-in for Firebase Cloud Messaging's instance id service (push service): the system starts
// the app's subclass and calls onTokenRefresh() when the push token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
