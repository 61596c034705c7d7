package app.bridge;

import java.util.regex.Pattern;

/**
 * A push message for the app that passed the id, kind and href checks.
 */
public final class NativeFcmMessage {
    public static final Pattern NOTIFICATION_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,128}");

    public final String notificationId;
    public final String kind;
    public final String href;
    public final String fcmMessageId;

    public NativeFcmMessage(String notificationId, String kind, String href, String fcmMessageId) {
        this.notificationId = notificationId;
        this.kind = kind;
        this.href = href;
        this.fcmMessageId = fcmMessageId;
    }

    public static boolean isValidHref(String href) {
        return DeepLinkTarget.isSafeAppPath(href);
    }
}
