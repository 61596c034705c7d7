package androidx.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import app.bridge.MainChromeClient;
import za.co.belrarix.wernergo.MainActivity;

/**
 * Task 8: a page's request for video capture is granted when the camera permission is, else it
 * waits while the permission is asked; any other request is denied.
 */
public final class k_2 implements Runnable {
    private final int task;
    private final Object owner;
    private final Object request;

    public k_2(int task, Object owner, Object request) {
        this.task = task;
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        if (task != 8) return;
        MainActivity activity = ((MainChromeClient) owner).activity;
        PermissionRequest permissionRequest = (PermissionRequest) request;
        if (!Arrays.asList(permissionRequest.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            permissionRequest.deny();
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            activity.pendingPermissionRequest = permissionRequest;
            activity.cameraPermissionLauncher.M(Manifest.permission.CAMERA);
        }
    }
}
