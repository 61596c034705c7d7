// Stand-in for firebase-messaging's token fetch task: runs the token call and completes the
// source with the token, or with the failure.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TokenFetchRunnable implements Runnable {
    private final FirebaseMessaging messaging;
    private final TaskCompletionSource<String> source;

    public TokenFetchRunnable(FirebaseMessaging messaging, TaskCompletionSource<String> source) {
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            source.setResult(messaging.blockingGetToken());
        } catch (Exception e) {
            source.setException(e);
        }
    }
}
