package androidx.emoji2.text;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.core.content.ContextCompat;

import app.bridge.MainChromeClient;
import za.co.belrarix.wernergo.MainActivity;

/**
 * Task 3: answers a page's geolocation prompt, asking for the location permission first when it
 * is not held.
 */
public final class m_2 implements Runnable {
    private final Object owner;
    private final Object origin;
    private final Object callback;
    private final int task;

    public m_2(Object owner, Object origin, Object callback, int task) {
        this.owner = owner;
        this.origin = origin;
        this.callback = callback;
        this.task = task;
    }

    @Override
    public void run() {
        if (task != 3) return;
        MainActivity activity = ((MainChromeClient) owner).activity;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ((GeolocationPermissions.Callback) callback).invoke((String) origin, true, false);
        } else {
            activity.pendingGeolocationOrigin = (String) origin;
            activity.pendingGeolocationCallback = (GeolocationPermissions.Callback) callback;
            activity.locationPermissionLauncher.M(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
}
