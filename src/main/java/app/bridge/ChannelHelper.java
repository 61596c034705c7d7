package app.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class ChannelHelper {
    /** High importance, as the notifications are posted at high priority. */
    public static NotificationChannel create(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureAlerts(NotificationChannel channel) {
        channel.enableLights(true);
        channel.enableVibration(true);
    }

    public static void configureBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }
}
