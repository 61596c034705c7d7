/*
 * Exposes device registration methods to JavaScript in the owning activity's WebView.
 * getDeviceRegistration reports the installation id, push token, app and OS details, notification
 * permission and stored registration state as a JSON string. completeDeviceRegistration saves a
 * returned credential and the registration, then queues an acknowledgement delivery run.
 * clearDeviceRegistration drops pending acknowledgements and the stored registration. Device
 * preference reads take the DeviceSupport class lock, and ack-queue edits take the AckQueue class
 * lock that AckQueue itself uses.
 */
package app.bridge;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import za.co.belrarix.wernergo.MainActivity;
import za.co.belrarix.wernergo.WernerGoApplication;

public final class DeviceBridge {
    public final MainActivity activity;
    public DeviceBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public String getDeviceRegistration() {
        try {
            String token;
            synchronized (DeviceSupport.class) {
                token = activity.getSharedPreferences("werner_go_native_device_v1", Context.MODE_PRIVATE)
                        .getString("fcm_token", "");
                if (token == null) token = "";
            }
            if (token.isEmpty()) {
                // The fetch is only started here; the JSON below still carries the empty token
                // read above.
                WernerGoApplication.fetchPushToken(activity);
            }
            PackageInfo pkg = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            JSONObject json = new JSONObject();
            json.put("installationId", DeviceSupport.getInstallationId(activity));
            json.put("fcmToken", token);
            json.put("appVersion", pkg.versionName != null ? pkg.versionName : "");
            String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
            json.put("deviceModel", model);
            json.put("osVersion", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            json.put("locale", activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
            // This is "GRANTED" only when the runtime permission is held, or is not required below
            // API 33, and notifications are also enabled for the app.
            json.put("notificationPermission",
                    (Build.VERSION.SDK_INT < 33
                            || androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED)
                    && activity.getSystemService(NotificationManager.class).areNotificationsEnabled()
                            ? "GRANTED" : "DENIED");
            boolean needsCredential;
            synchronized (DeviceSupport.class) {
                needsCredential = DeviceSupport.loadCredential(activity) == null;
            }
            json.put("needsCredential", needsCredential);
            String registeredUserId;
            synchronized (DeviceSupport.class) {
                registeredUserId = activity.getSharedPreferences("werner_go_native_device_v1", Context.MODE_PRIVATE)
                        .getString("registered_user_id", "");
                if (registeredUserId == null) registeredUserId = "";
            }
            json.put("registeredUserId", registeredUserId);
            String registeredFcmToken;
            synchronized (DeviceSupport.class) {
                registeredFcmToken = activity.getSharedPreferences("werner_go_native_device_v1", Context.MODE_PRIVATE)
                        .getString("registered_fcm_token", "");
                if (registeredFcmToken == null) registeredFcmToken = "";
            }
            json.put("registeredFcmToken", registeredFcmToken);
            return json.toString();
        } catch (Exception ignored) {
            // Any failure returns an empty JSON object, so the caller gets no partial fields.
            return "{}";
        }
    }

    @JavascriptInterface
    public void completeDeviceRegistration(String payload) {
        try {
            JSONObject json = new JSONObject(payload != null ? payload : "{}");
            // An explicit JSON null counts as no credential. Otherwise "credential" is used, then
            // "deviceCredential", then an empty string.
            String receivedCredential = json.has("credential") && json.isNull("credential") ? "" : json.optString("credential", json.optString("deviceCredential", ""));
            // "registeredFcmToken" takes precedence over "fcmToken" when both are present.
            String actualToken = json.optString("registeredFcmToken", json.optString("fcmToken", ""));

            if (!receivedCredential.isEmpty()) {
                DeviceSupport.saveCredential(activity, receivedCredential);
            }

            boolean missingCredential;
            synchronized (DeviceSupport.class) {
                // This checks whatever credential is stored, so one saved earlier also passes when
                // the payload carries none.
                missingCredential = DeviceSupport.loadCredential(activity) == null;
            }
            if (missingCredential)
                throw new IllegalStateException("Device credential is missing after registration.");

            DeviceSupport.saveRegistration(activity, json.optString("registeredUserId", ""), actualToken);
            ExecutorService backgroundExecutor = AckQueue.executor;
            backgroundExecutor.execute(new AckDelivery(activity.getApplicationContext()));
        } catch (Exception ignored) {
            // Any failure, including the missing-credential exception, wipes the stored
            // registration.
            DeviceSupport.clearRegistration(activity);
        }
    }

    @JavascriptInterface
    public void clearDeviceRegistration() {
        ExecutorService backgroundExecutor = AckQueue.executor;
        // Taking the AckQueue lock keeps this removal from interleaving with an enqueue's
        // read-modify-write, and commit writes synchronously before the registration is cleared.
        synchronized (AckQueue.class) {
            Context c = activity.getApplicationContext();
            c.getSharedPreferences("werner_go_native_ack_queue_v1", Context.MODE_PRIVATE)
                    .edit().remove("pending").commit();
        }
        DeviceSupport.clearRegistration(activity);
    }

    @JavascriptInterface
    public void openNotificationSettings() {
        // JavaScript interface calls arrive off the UI thread, so the settings launch is posted to
        // it.
        activity.runOnUiThread(new OpenNotificationSettings(this));
    }
}
