// Stand-in for firebase-messaging's RemoteMessage: the delivered extras and, once parsed, the
// data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

public final class RemoteMessage {
    public final Bundle bundle;
    /**
     * This stays null until assigned, while Firebase's getData never returns null.
     */
    public ArrayMap<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }
}
