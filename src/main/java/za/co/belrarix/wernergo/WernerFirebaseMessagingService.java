/*
 * Receives FCM messages and turns the approved ones into local notifications. If the message has
 * no data map, one is built from its string extras. Only messages of type "werner_go" are
 * accepted, and each needs a well-formed notification id, one of two kinds, and an href that
 * NativeFcmMessage accepts. An accepted message is acknowledged as RECEIVED through AckQueue, then
 * posted if the app may notify, and acknowledged as DISPLAYED once posted. New tokens are stored
 * through TokenStore and announced to the app.
 */
package za.co.belrarix.wernergo;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.bridge.AckQueue;
import app.bridge.NativeFcmMessage;
import app.bridge.TokenStore;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public final class WernerFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // The data map may not be built yet, so the raw extras bundle is kept as the fallback
        // source for both the map and the message id.
        ArrayMap data = message.data;
        BaseBundle extras = message.bundle;
        if (data == null) {
            // Build the data map from the string extras that FCM does not reserve
            ArrayMap arrayMap = new ArrayMap(0);
            // Keys starting with "google." or "gcm.", and from, message_type and collapse_key, are
            // dropped, as are non-string values. For example, extras {type="werner_go", from="x",
            // google.sent_time=<long>} become {type="werner_go"}.
            for (String key : extras.keySet()) {
                Object obj = extras.get(key);
                if (obj instanceof String && !key.startsWith("google.")
                        && !key.startsWith("gcm.")
                        && !key.equals("from")
                        && !key.equals("message_type")
                        && !key.equals("collapse_key")) {
                    arrayMap.put(key, (String) obj);
                }
            }
            // Storing the map on the message lets the next read below use it instead of rebuilding
            // it.
            message.data = arrayMap;
        }
        SimpleArrayMap received = message.data;
        // The "google." key is tried first and the plain key second; if both are missing the id
        // stays null and is passed on as fcmMessageId.
        String originalMessageId = extras.getString("google.message_id");
        if (originalMessageId == null) originalMessageId = extras.getString("message_id");
        NativeFcmMessage native_message = null;
        if (received != null && "werner_go".equals(received.get("type"))) {
            String notificationId = (String) received.get("notificationId");
            String kind = (String) received.get("kind");
            String href = (String) received.get("href");
            // All three checks must pass; otherwise native_message stays null, and no
            // acknowledgement or notification follows.
            if (notificationId != null && NativeFcmMessage.NOTIFICATION_ID_PATTERN.matcher(notificationId).matches()
                    && ("DIESEL_APPROVAL".equals(kind) || "NEW_LEAD".equals(kind))
                    && NativeFcmMessage.isValidHref(href)) {
                native_message = new NativeFcmMessage(notificationId, kind, href, originalMessageId);
            }
        }
        if (native_message != null) {
            // The RECEIVED acknowledgement is queued before the permission check, so it is
            // recorded even when no notification can be shown.
            AckQueue.enqueueAck(this, native_message.notificationId, native_message.fcmMessageId, "RECEIVED");
            // Android 13+ needs the runtime notification permission before posting
            boolean canNotify = (Build.VERSION.SDK_INT < 33
                    || ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
                    && NotificationManagerCompat.from(this).areNotificationsEnabled();
            if (canNotify) showNativeUpdate(native_message);
        }
    }

    @Override
    public final void onNewToken(String token) {
        // The token is persisted before the broadcast so that receivers of the broadcast can read
        // the new value.
        TokenStore.saveFcmToken(this, token);
        WernerGoApplication.broadcastTokenChanged(this);
    }

    private void showNativeUpdate(final NativeFcmMessage message) {
        // Putting the notification id into the action makes each intent distinct under Intent
        // equality, so FLAG_UPDATE_CURRENT replaces only the extras of the same notification and
        // not another one's.
        final Intent open = new Intent(this, MainActivity.class)
                .setAction(getPackageName() + ".OPEN_NOTIFICATION." + message.notificationId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("native_notification_id", message.notificationId)
                .putExtra("native_fcm_message_id", message.fcmMessageId)
                .putExtra("native_href", message.href);
        // The request code and the notify id both come from notificationId.hashCode(), so the same
        // notification id always maps to the same PendingIntent slot and notification slot.
        final PendingIntent content = PendingIntent.getActivity(this,
                message.notificationId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The kind is already limited to DIESEL_APPROVAL or NEW_LEAD, so NEW_LEAD lands on the
        // sales channel; both ids match channels created by WernerGoApplication.onCreate.
        final String channelId = "DIESEL_APPROVAL".equals(message.kind)
                ? "werner-go-approvals-v1" : "werner-go-sales-v1";
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(getColor(R.color.werner_red));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("DIESEL_APPROVAL".equals(message.kind)
                ? "A manager approval is waiting in Werner GO."
                : "A new CRM lead is available in Werner GO.");
        final BigTextStyle style = new BigTextStyle();
        style.bigText("DIESEL_APPROVAL".equals(message.kind)
                ? "A manager approval is waiting in Werner GO."
                : "A new CRM lead is available in Werner GO.");
        builder.setStyle(style);
        builder.setContentIntent(content);
        // auto cancel
        builder.setAutoCancel(true);
        // private visibility
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setCategory("DIESEL_APPROVAL".equals(message.kind)
                ? NotificationCompat.CATEGORY_REMINDER : NotificationCompat.CATEGORY_MESSAGE);
        // high priority
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // only alert once
        builder.setOnlyAlertOnce(true);
        try {
            // Tag plus id identify the notification, so a repeat of the same notificationId
            // replaces the shown one, and setOnlyAlertOnce keeps it from alerting again.
            NotificationManagerCompat.from(this).notify("werner-go-" + message.notificationId,
                    message.notificationId.hashCode(), builder.build());
            // DISPLAYED is queued only after notify returns; a SecurityException skips it and is
            // otherwise ignored.
            AckQueue.enqueueAck(this, message.notificationId, message.fcmMessageId, "DISPLAYED");
        } catch (SecurityException ignored) {
        }
    }
}
