/*
 * Persists a bounded list of notification acknowledgements as a JSON array in private shared
 * preferences and hands delivery to one background thread. enqueueAck checks the event and id,
 * removes any pending entry with the same event-and-id key, appends the new entry, trims the
 * oldest beyond the cap, saves, then schedules an AckDelivery run through flushAsync. Reads and
 * writes of the pending list take the AckQueue class lock, which loadAcks also holds as a static
 * synchronized method.
 */
package app.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AckQueue {
    private static final String PREFERENCES = "werner_go_native_ack_queue_v1";
    private static final String KEY_PENDING = "pending";
    /**
     * Once the list grows past 120, entries are dropped from the front, so after appending a 121st
     * entry the oldest one at index 0 goes.
     */
    private static final int MAX_PENDING = 120;
    /**
     * With a single thread, queued delivery runs execute one after another and never overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void enqueueAck(ContextWrapper cw, String notificationId, String fcmMessageId, String event) {
        if (!"RECEIVED".equals(event) && !"DISPLAYED".equals(event) && !"OPENED".equals(event))
            return;
        if (notificationId == null || notificationId.isEmpty())
            return;

        Context c = cw.getApplicationContext();
        AckEntry entry = new AckEntry(notificationId, fcmMessageId, event);
        synchronized (AckQueue.class) {
            try {
                ArrayList<AckEntry> pending = loadAcks(c);
                ArrayList<AckEntry> next = new ArrayList<>();
                for (AckEntry item : pending) {
                    // Dropping a same-key entry before appending moves a repeated acknowledgement
                    // to the tail instead of storing it twice.
                    if (!item.key().equals(entry.key()))
                        next.add(item);
                }
                next.add(entry);
                while (next.size() > MAX_PENDING)
                    next.remove(0);
                saveAcks(c, next);
            } catch (Exception ignored) {
            }
        }
        // This sits outside the try block, so a delivery run is scheduled even if loading or
        // saving failed.
        flushAsync(c);
    }

    public static void flushAsync(Context context) {
        Context c = context.getApplicationContext();
        ExecutorService t = AckQueue.executor;
        t.execute(new AckDelivery(c));
    }

    public static synchronized ArrayList<AckEntry> loadAcks(Context context) {
        ArrayList<AckEntry> out = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_PENDING, "[]");
        try {
            JSONArray array = new JSONArray(json != null ? json : "[]");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null)
                    continue;
                String notificationId = item.optString("notificationId", "");
                String fcmMessageId = item.optString("fcmMessageId", "");
                String event = item.optString("event", "");
                // Entries with an empty notification id or an event other than the three accepted
                // ones are skipped, matching the checks in enqueueAck.
                if (!notificationId.isEmpty() && ("RECEIVED".equals(event) || "DISPLAYED".equals(event) || "OPENED".equals(event)))
                    out.add(new AckEntry(notificationId, fcmMessageId, event));
            }
        } catch (Exception ignored) {
            // A stored string that fails to parse is removed, so later loads start from an empty
            // list.
            prefs.edit().remove(KEY_PENDING).apply();
        }
        return out;
    }

    public static void saveAcks(Context context, ArrayList<AckEntry> acks) {
        try {
            JSONArray array = new JSONArray();
            for (AckEntry ack : acks) {
                JSONObject item = new JSONObject();
                item.put("notificationId", ack.notificationId);
                item.put("fcmMessageId", ack.fcmMessageId);
                item.put("event", ack.event);
                array.put(item);
            }
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_PENDING, array.toString())
                    .apply();
        } catch (Exception ignored) {
        }
    }
}
