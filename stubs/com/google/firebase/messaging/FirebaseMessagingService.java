// Stand-in for firebase-messaging's FirebaseMessagingService, which is not served: a start intent
// with action NEW_TOKEN and extra "token" reports a new token, any other start delivers a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import d3.IncomingMessage;

public abstract class FirebaseMessagingService extends Service {
    /** A message arrived. */
    public abstract void c(IncomingMessage message);

    /** A new token was issued. */
    public abstract void d(String token);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (FirebaseMessaging.ACTION_NEW_TOKEN.equals(intent.getAction())) d(intent.getStringExtra("token"));
        else c(new IncomingMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
