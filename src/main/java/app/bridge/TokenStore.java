package app.bridge;

import android.content.Context;

public final class TokenStore {
    public static void saveFcmToken(Context context, String token) {
        synchronized (DeviceSupport.class) {
            DeviceSupport.preferences(context).edit().putString("fcm_token", token).apply();
        }
    }
}
