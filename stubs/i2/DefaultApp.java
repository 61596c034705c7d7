// Stand-in for firebase-common's default app, which here is only handed to FirebaseMessaging.
package i2;

public final class DefaultApp {
    private static final DefaultApp DEFAULT = new DefaultApp();

    public static DefaultApp getDefault() {
        return DEFAULT;
    }
}
