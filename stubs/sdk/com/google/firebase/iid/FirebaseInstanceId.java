// Stand-in for Firebase Cloud Messaging's instance id (push service): one random push token,
// made once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        // Never null here, whereas Firebase returns null until a token is ready.
        return mToken;
    }
}
