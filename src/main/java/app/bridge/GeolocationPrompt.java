package app.bridge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.core.content.ContextCompat;

import za.co.belrarix.wernergo.MainActivity;

/**
 * Answers a page's geolocation prompt, asking for the location permission first when it is not
 * held.
 */
public final class GeolocationPrompt implements Runnable {
    private final MainChromeClient client;
    private final String origin;
    private final GeolocationPermissions.Callback callback;

    public GeolocationPrompt(MainChromeClient client, String origin, GeolocationPermissions.Callback callback) {
        this.client = client;
        this.origin = origin;
        this.callback = callback;
    }

    @Override
    public void run() {
        MainActivity activity = client.activity;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
        } else {
            activity.pendingGeolocationOrigin = origin;
            activity.pendingGeolocationCallback = callback;
            activity.locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
}
