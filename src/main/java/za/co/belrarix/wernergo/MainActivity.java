package za.co.belrarix.wernergo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.result.PermissionLauncher;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Objects;

import app.bridge.AckQueue;
import app.bridge.DeepLinkTarget;
import app.bridge.DeviceBridge;
import app.bridge.MainChromeClient;
import app.bridge.PageNavigationClient;

/**
 * Hosts the web app in a WebView, with DeviceBridge as its "WernerGoNative" interface.
 */
public class MainActivity extends Activity {
    private static final int FILE_CHOOSER_REQUEST = 1;

    public ProgressBar progressBar;
    public ValueCallback<Uri[]> fileChooserCallback;
    public FileChooserParams pendingFileChooserParams;
    public PermissionRequest pendingPermissionRequest;
    public String pendingGeolocationOrigin;
    public GeolocationPermissions.Callback pendingGeolocationCallback;
    public final PermissionLauncher cameraPermissionLauncher = new PermissionLauncher(this, 2);
    public final PermissionLauncher notificationPermissionLauncher = new PermissionLauncher(this, 3);
    public final PermissionLauncher locationPermissionLauncher = new PermissionLauncher(this, 4);

    private WebView webView;
    private Uri cameraUri;

    /** A new push token: the page registers it on the registration event. */
    private final BroadcastReceiver tokenChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            afterPageLoaded();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        webView.setWebViewClient(new PageNavigationClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        webView.addJavascriptInterface(new DeviceBridge(this), "WernerGoNative");
        IntentFilter filter = new IntentFilter("za.co.belrarix.wernergo.NATIVE_TOKEN_CHANGED");
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(tokenChangedReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(tokenChangedReceiver, filter);
        openIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openIntent(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(tokenChangedReceiver);
        super.onDestroy();
    }

    /**
     * A notification tap queues its OPENED acknowledgement and opens its page when the href is
     * safe; otherwise the start page is loaded if nothing was loaded yet.
     */
    private void openIntent(Intent intent) {
        String notificationId = intent.getStringExtra("native_notification_id");
        String href = intent.getStringExtra("native_href");
        if (notificationId != null)
            AckQueue.enqueueAck(this, notificationId, intent.getStringExtra("native_fcm_message_id"), "OPENED");
        if (notificationId != null && DeepLinkTarget.isSafeAppPath(href))
            webView.loadUrl(getString(R.string.web_app_url) + href);
        else if (webView.getUrl() == null)
            webView.loadUrl(getString(R.string.web_app_url) + "/app");
    }

    /** Tells the page that the native registration can be read. */
    public void afterPageLoaded() {
        webView.evaluateJavascript("window.dispatchEvent(new Event('wernergo-native-registration'))", null);
    }

    /**
     * Links on the web app's host and port load in the WebView; any other link goes to the system.
     */
    public static boolean handleNavigation(MainActivity activity, Uri uri) {
        Uri app = Uri.parse(activity.getString(R.string.web_app_url));
        if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && Objects.equals(app.getHost(), uri.getHost()) && app.getPort() == uri.getPort())
            return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
        return true;
    }

    public static boolean needsCamera(FileChooserParams params) {
        return params.isCaptureEnabled();
    }

    public void openFileChooser(FileChooserParams params) {
        Intent intent = params.createIntent();
        cameraUri = null;
        if (needsCamera(params)) {
            File photo = new File(getCacheDir(), "camera/photo-" + System.currentTimeMillis() + ".jpg");
            photo.getParentFile().mkdirs();
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent = Intent.createChooser(intent, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        try {
            startActivityForResult(intent, FILE_CHOOSER_REQUEST);
        } catch (ActivityNotFoundException e) {
            answerFileChooser(null);
        }
    }

    private void answerFileChooser(Uri[] result) {
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(result);
        fileChooserCallback = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST) return;
        Uri[] result = FileChooserParams.parseResult(resultCode, data);
        // The camera writes to the kept Uri and answers without data.
        if (result == null && resultCode == RESULT_OK && cameraUri != null) result = new Uri[]{cameraUri};
        answerFileChooser(result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == cameraPermissionLauncher.requestCode) {
            if (pendingFileChooserParams != null) {
                if (granted) openFileChooser(pendingFileChooserParams);
                else answerFileChooser(null);
            }
            if (pendingPermissionRequest != null) {
                if (granted) pendingPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                else pendingPermissionRequest.deny();
            }
            pendingFileChooserParams = null;
            pendingPermissionRequest = null;
        } else if (requestCode == locationPermissionLauncher.requestCode && pendingGeolocationCallback != null) {
            pendingGeolocationCallback.invoke(pendingGeolocationOrigin, granted, false);
            pendingGeolocationCallback = null;
            pendingGeolocationOrigin = null;
        }
    }
}
