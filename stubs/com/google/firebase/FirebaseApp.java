// Stand-in for firebase-common's FirebaseApp, which here is only handed to FirebaseMessaging.
package com.google.firebase;

public final class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();

    /**
     * This always returns an app, while Firebase throws before the default app is initialized.
     */
    public static FirebaseApp getInstance() {
        return DEFAULT;
    }
}
