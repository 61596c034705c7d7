// Stand-in for firebase-messaging's FirebaseMessaging, which is not served: it takes the place of
// the push service's registration and issues a random token, the same for the life of the process.
package com.google.firebase.messaging;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.firebase.FirebaseApp;

public final class FirebaseMessaging {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static FirebaseMessaging instance;

    /** The executor the token fetch runs on. */
    public final ExecutorService initExecutor = Executors.newSingleThreadExecutor();
    private String token;

    /**
     * The app argument is ignored here, while Firebase keeps one instance per app.
     */
    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized String blockingGetToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x", b));
            token = hex.toString();
        }
        return token;
    }
}
