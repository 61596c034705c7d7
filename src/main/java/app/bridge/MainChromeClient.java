/*
 * Routes WebView chrome events to the owning activity. Page progress drives its progress bar,
 * geolocation and media permission prompts run on the UI thread, and file chooser requests pass a
 * camera permission check before the chooser opens.
 */
package app.bridge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import za.co.belrarix.wernergo.MainActivity;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public MainChromeClient(MainActivity activity) { this.activity = activity; }

    @Override public final void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        activity.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        activity.runOnUiThread(new GeolocationPrompt(this, origin, callback));
    }

    @Override public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A previous chooser callback is completed with null before it is replaced, so the page is
        // not left waiting on it.
        if (activity.fileChooserCallback != null)
            activity.fileChooserCallback.onReceiveValue(null);
        activity.fileChooserCallback = callback;

        if (!MainActivity.needsCamera(params)
                || androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
            activity.openFileChooser(params);
        else {
            // The params are kept on the activity so the chooser can be opened after the camera
            // permission request.
            activity.pendingFileChooserParams = params;
            activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
        // Returning true tells WebView that the stored callback will be called later.
        return true;
    }

    @Override public final void onPermissionRequest(PermissionRequest request) {
        activity.runOnUiThread(new MediaPermissionPrompt(this, request));
    }

    @Override public final void onPermissionRequestCanceled(PermissionRequest request) {
        // The pending request is cleared only when it is the one being cancelled.
        if (activity.pendingPermissionRequest == request)
            activity.pendingPermissionRequest = null;
    }
}
