package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

import za.co.belrarix.wernergo.R;

/**
 * Delivers the pending acknowledgements, oldest first, to the web app's backend.
 */
public final class AckDelivery implements Runnable {
    private final Context context;

    public AckDelivery(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        DeepLinkTarget device;
        synchronized (DeviceSupport.class) {
            String credential = DeviceSupport.loadCredential(context);
            // Without a credential nothing is sent and the queue stays.
            if (credential == null) return;
            SharedPreferences prefs = context.getSharedPreferences("werner_go_native_device_v1", Context.MODE_PRIVATE);
            device = new DeepLinkTarget(prefs.getString("registered_user_id", ""),
                    prefs.getString("registered_fcm_token", ""), "android", credential);
        }
        String url = context.getString(R.string.web_app_url) + "/api/native/notification-acks";
        for (AckEntry entry : AckQueue.loadAcks(context)) {
            // The first failure ends the run; what is left waits for the next trigger.
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + device.credential);
                JSONObject body = new JSONObject()
                        .put("notificationId", entry.notificationId)
                        .put("fcmMessageId", entry.fcmMessageId)
                        .put("event", entry.event)
                        .put("userId", device.userId)
                        .put("fcmToken", device.fcmToken)
                        .put("platform", device.platform);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                if (status < 200 || status > 299) return;
            } catch (Exception failed) {
                return;
            }
            // Removed from a fresh load, so entries queued meanwhile stay.
            synchronized (AckQueue.class) {
                ArrayList<AckEntry> pending = AckQueue.loadAcks(context);
                pending.removeIf(item -> item.key().equals(entry.key()));
                AckQueue.saveAcks(context, pending);
            }
        }
    }
}
