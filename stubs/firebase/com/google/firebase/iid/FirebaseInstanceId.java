// Stand-in for Firebase Instance ID, whose tokens come only from Google's servers: the token is
// made once on this device, at random. No Google service is reached.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Gives the same random UUID at once. The Firebase library's getToken can return null until a
     * token has been fetched.
     */
    public String getToken() {
        return token;
    }
}
