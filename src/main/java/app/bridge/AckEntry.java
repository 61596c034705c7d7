/*
 * Immutable acknowledgement record: a null message id is stored as an empty string, and key()
 * joins event and notification id, so "OPENED" and "n1" give "OPENED:n1".
 */
package app.bridge;

public final class AckEntry {
    public final String notificationId;
    public final String fcmMessageId;
    public final String event;

    public AckEntry(String notificationId, String fcmMessageId, String event) {
        this.notificationId = notificationId;
        this.fcmMessageId = fcmMessageId != null ? fcmMessageId : "";
        this.event = event;
    }

    public final String key() {
        return event + ":" + notificationId;
    }
}
