package com.google.firebase.iid;

import java.util.UUID;

/**
 * Plain stand-in for Firebase Instance ID, which is not served for this support library: it hands
 * out one token for the app's process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null, unlike Firebase's getToken before a token is made.
     */
    public String getToken() {
        return token;
    }
}
