package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import backend.AckBackend;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.belrarix.wernergo.MainActivity;
import za.co.belrarix.wernergo.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    private static final String REGISTRATION =
            "{\"credential\":\"abcd1234efgh\",\"registeredUserId\":\"u7\",\"registeredFcmToken\":\"t1\"}";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final DeviceBridge bridge = (DeviceBridge) shadowOf((WebView) activity.findViewById(R.id.webView))
            .getJavascriptInterface("WernerGoNative");
    private final SharedPreferences ackPreferences =
            activity.getSharedPreferences("werner_go_native_ack_queue_v1", Context.MODE_PRIVATE);

    @After
    public void drain() throws Exception {
        AckQueue.executor.submit(() -> { }).get();
    }

    private JSONObject registration() throws Exception {
        return new JSONObject(bridge.getDeviceRegistration());
    }

    private List<String> queued() {
        List<String> keys = new ArrayList<>();
        for (AckEntry entry : AckQueue.loadAcks(activity)) keys.add(entry.key());
        return keys;
    }

    /** Queues without the flush that enqueueAck starts. */
    private void queue(String... keys) {
        ArrayList<AckEntry> entries = new ArrayList<>();
        for (String key : keys) entries.add(new AckEntry(key.split(":")[1], "m", key.split(":")[0]));
        AckQueue.saveAcks(activity, entries);
    }

    @Test
    public void registrationIsRead() throws Exception {
        TokenStore.saveFcmToken(activity, "token-1");
        JSONObject first = registration();
        assertFalse(first.getString("installationId").isEmpty());
        assertEquals(first.getString("installationId"), registration().getString("installationId"));
        assertEquals("token-1", first.getString("fcmToken"));
        assertEquals("1.0", first.getString("appVersion"));
        assertTrue(first.getBoolean("needsCredential"));
        bridge.completeDeviceRegistration("{\"deviceCredential\":\"abcd1234efgh\"}");
        assertFalse(registration().getBoolean("needsCredential"));
    }

    @Test
    public void completedRegistrationDeliversTheQueue() throws Exception {
        AckBackend backend = new AckBackend("127.0.0.1", 8787);
        try {
            queue("RECEIVED:42", "OPENED:42");
            bridge.completeDeviceRegistration(REGISTRATION);
            drain();
            JSONObject registration = registration();
            assertFalse(registration.getBoolean("needsCredential"));
            assertEquals("u7", registration.getString("registeredUserId"));
            assertEquals("t1", registration.getString("registeredFcmToken"));
            assertEquals(Set.of("abcd1234efgh RECEIVED 42", "abcd1234efgh OPENED 42"), backend.recorded);
            assertEquals(List.of(), queued());
        } finally {
            backend.server.stop(0);
        }
    }

    @Test
    public void badCredentialOrPayloadLeavesTheDeviceUnregistered() throws Exception {
        for (String payload : new String[]{"{\"credential\":\"bad\",\"registeredUserId\":\"u7\"}", "not json"}) {
            bridge.completeDeviceRegistration(REGISTRATION);
            bridge.completeDeviceRegistration(payload);
            assertTrue(registration().getBoolean("needsCredential"));
            assertEquals("", registration().getString("registeredUserId"));
        }
    }

    @Test
    public void clearedRegistrationEmptiesQueueAndRegistration() throws Exception {
        queue("RECEIVED:42");
        bridge.completeDeviceRegistration(REGISTRATION);
        bridge.clearDeviceRegistration();
        assertEquals(List.of(), queued());
        assertTrue(registration().getBoolean("needsCredential"));
        assertEquals("", registration().getString("registeredFcmToken"));
    }

    @Test
    public void deliveryStopsAtTheFirstFailure() throws Exception {
        queue("RECEIVED:1", "RECEIVED:2");
        bridge.completeDeviceRegistration(REGISTRATION);
        drain();
        assertEquals(List.of("RECEIVED:1", "RECEIVED:2"), queued());

        AtomicInteger requests = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            AckQueue.flushAsync(activity);
            drain();
        } finally {
            failing.stop(0);
        }
        assertEquals(1, requests.get());
        assertEquals(List.of("RECEIVED:1", "RECEIVED:2"), queued());
    }

    @Test
    public void ackQueueRules() {
        AckQueue.enqueueAck(activity, "42", null, "CLICKED");
        AckQueue.enqueueAck(activity, "", null, "OPENED");
        assertEquals(List.of(), queued());

        AckQueue.enqueueAck(activity, "42", null, "RECEIVED");
        AckQueue.enqueueAck(activity, "42", null, "OPENED");
        AckQueue.enqueueAck(activity, "42", "m2", "RECEIVED");
        assertEquals(List.of("OPENED:42", "RECEIVED:42"), queued());

        for (int i = 0; i < 130; i++) AckQueue.enqueueAck(activity, "n" + i, null, "RECEIVED");
        assertEquals(120, queued().size());
        assertEquals("RECEIVED:n10", queued().get(0));

        ackPreferences.edit().putString("pending", "{broken").commit();
        assertEquals(List.of(), queued());
        assertFalse(ackPreferences.contains("pending"));
    }

    @Test
    public void safeAppPaths() {
        for (String path : new String[]{"/app", "/app/approvals/42", "/app/leads?id=7#top"})
            assertTrue(path, DeepLinkTarget.isSafeAppPath(path));
        for (String path : new String[]{null, "/ap", "//evil.example/app", "https://evil.example/app", "/app\\x",
                "/app/\n", "/app/%2e%2e/admin", "/app/../admin", "/application", "app/x"})
            assertFalse(path, DeepLinkTarget.isSafeAppPath(path));
    }
}
