// Stand-in for androidx.activity's permission launcher, whose ComponentActivity this build cannot
// use: it asks the activity for one permission under the launcher's own request code.
package androidx.activity.result;

import android.app.Activity;

public final class PermissionLauncher {
    public final Activity activity;
    public final int requestCode;

    public PermissionLauncher(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * The result reaches onRequestPermissionsResult, not a launcher callback as in androidx.
     */
    public void launch(String permission) {
        activity.requestPermissions(new String[]{permission}, requestCode);
    }
}
