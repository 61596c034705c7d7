// Stand-in for firebase-messaging's FirebaseMessagingService, which is not served: a start intent
// with action NEW_TOKEN and extra "token" reports a new token, any other start delivers a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    /** A message arrived. */
    public abstract void onMessageReceived(RemoteMessage message);

    /** A new token was issued. */
    public abstract void onNewToken(String token);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start without the token action counts as a message, while Firebase checks the
        // action.
        if (FirebaseMessaging.ACTION_NEW_TOKEN.equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
        else onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
