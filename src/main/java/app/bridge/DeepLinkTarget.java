/*
 * Holds a deep link's user id, push token, platform and credential, and checks in-app paths. The
 * constructor keeps the credential only when it is 8 to 128 letters, digits, underscores or
 * hyphens, and otherwise stores an empty string.
 */
package app.bridge;

import java.net.URI;
import java.util.regex.Pattern;

public final class DeepLinkTarget {
    public final String userId;
    public final String fcmToken;
    public final String platform;
    public final String credential;

    public DeepLinkTarget(String userId, String fcmToken, String platform, String credential) {
        this.userId = userId;
        this.fcmToken = fcmToken;
        this.platform = platform;
        this.credential = credential == null || !CREDENTIAL_PATTERN.matcher(credential).matches() ? "" : credential;
    }

    // Accepts only a relative path under /app without authority, backslashes,
    // control characters, percent escapes or dot segments.
    public static boolean isSafeAppPath(String candidate) {
        // Four characters is the length of the shortest accepted value, "/app".
        if (candidate == null || candidate.length() < 4 || candidate.length() > 1024
                || candidate.startsWith("//") || candidate.contains("\\"))
            return false;
        for (int i = 0; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            if (c < 0x20 || c == 0x7f)
                return false;
        }
        try {
            URI uri = URI.create(candidate);
            if (uri.isAbsolute() || uri.getRawAuthority() != null)
                return false;
            String path = uri.getRawPath();
            // Comparing the raw path with its normalized form rejects dot segments: "/app/../x"
            // normalizes to "/x" and fails.
            return path != null && (path.equals("/app") || path.startsWith("/app/"))
                    && !path.contains("%")
                    && path.equals(uri.normalize().getRawPath());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static final Pattern CREDENTIAL_PATTERN = Pattern.compile("[A-Za-z0-9_-]{8,128}");
}
