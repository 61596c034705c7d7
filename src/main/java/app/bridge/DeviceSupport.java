package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's registration for the web app, kept in "werner_go_native_device_v1". Every access
 * holds the DeviceSupport class lock, as the bridge's own reads do.
 */
public final class DeviceSupport {
    private static final String KEY_CREDENTIAL = "device_credential";

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("werner_go_native_device_v1", Context.MODE_PRIVATE);
    }

    public static synchronized String getInstallationId(Context context) {
        String id = preferences(context).getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences(context).edit().putString("installation_id", id).apply();
        }
        return id;
    }

    /**
     * The stored credential, or null when none matches DeepLinkTarget.CREDENTIAL_PATTERN.
     */
    public static synchronized String loadCredential(Context context) {
        String credential = preferences(context).getString(KEY_CREDENTIAL, null);
        return credential != null && DeepLinkTarget.CREDENTIAL_PATTERN.matcher(credential).matches() ? credential : null;
    }

    /**
     * Only a credential that matches the pattern is stored; a bad one leaves the credential missing.
     */
    public static synchronized void saveCredential(Context context, String credential) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (credential != null && DeepLinkTarget.CREDENTIAL_PATTERN.matcher(credential).matches())
            editor.putString(KEY_CREDENTIAL, credential);
        else
            editor.remove(KEY_CREDENTIAL);
        editor.apply();
    }

    public static synchronized void saveRegistration(Context context, String userId, String fcmToken) {
        preferences(context).edit()
                .putString("registered_user_id", userId)
                .putString("registered_fcm_token", fcmToken)
                .apply();
    }

    /**
     * Drops the credential and the registered values; the installation id and push token stay.
     */
    public static synchronized void clearRegistration(Context context) {
        preferences(context).edit()
                .remove(KEY_CREDENTIAL)
                .remove("registered_user_id")
                .remove("registered_fcm_token")
                .apply();
    }
}
