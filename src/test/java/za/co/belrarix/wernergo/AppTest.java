package za.co.belrarix.wernergo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bridge.AckEntry;
import app.bridge.AckQueue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @After
    public void drain() throws Exception {
        AckQueue.executor.submit(() -> { }).get();
    }

    private String fcmToken() {
        return app.getSharedPreferences("werner_go_native_device_v1", Context.MODE_PRIVATE).getString("fcm_token", "");
    }

    private boolean tokenChangeBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("za.co.belrarix.wernergo.NATIVE_TOKEN_CHANGED".equals(intent.getAction())) return true;
        return false;
    }

    private List<String> queued() {
        List<String> keys = new ArrayList<>();
        for (AckEntry entry : AckQueue.loadAcks(app)) keys.add(entry.key());
        return keys;
    }

    private void deliver(Intent intent) {
        Robolectric.buildService(WernerFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startCreatesChannelsAndSavesTheFetchedToken() throws Exception {
        Set<String> channels = new HashSet<>();
        for (NotificationChannel channel : notifications.getNotificationChannels()) channels.add(channel.getId());
        assertEquals(Set.of("werner-go-approvals-v1", "werner-go-sales-v1", "werner-go-operations-v1"), channels);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
        messaging.initExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(messaging.blockingGetToken(), fcmToken());
        assertTrue(tokenChangeBroadcast());
    }

    @Test
    public void pushMessagePostsOnItsChannelAndQueuesAcks() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent message = new Intent().putExtra("type", "werner_go").putExtra("notificationId", "42")
                .putExtra("kind", "DIESEL_APPROVAL").putExtra("href", "/app/approvals/42")
                .putExtra("google.message_id", "m1");
        deliver(message);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("werner-go-approvals-v1", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        assertEquals(List.of("RECEIVED:42", "DISPLAYED:42"), queued());
        assertEquals("m1", AckQueue.loadAcks(app).get(0).fcmMessageId);

        deliver(message.putExtra("notificationId", "43").putExtra("kind", "OTHER"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(2, queued().size());
    }

    @Test
    public void tokenRefreshIsSavedAndBroadcast() {
        deliver(new Intent(FirebaseMessaging.ACTION_NEW_TOKEN).putExtra("token", "refreshed"));
        assertEquals("refreshed", fcmToken());
        assertTrue(tokenChangeBroadcast());
    }
}
