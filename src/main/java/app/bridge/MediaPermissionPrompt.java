package app.bridge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import za.co.belrarix.wernergo.MainActivity;

/**
 * A page's request for video capture is granted when the camera permission is, else it waits
 * while the permission is asked; any other request is denied.
 */
public final class MediaPermissionPrompt implements Runnable {
    private final MainChromeClient client;
    private final PermissionRequest request;

    public MediaPermissionPrompt(MainChromeClient client, PermissionRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public void run() {
        MainActivity activity = client.activity;
        if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            request.deny();
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            activity.pendingPermissionRequest = request;
            activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }
}
