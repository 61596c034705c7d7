package za.co.belrarix.wernergo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import app.bridge.AckQueue;
import app.bridge.DeviceBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String EVENT = "window.dispatchEvent(new Event('wernergo-native-registration'))";
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private ShadowActivity shadow;
    private final List<Object> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = answers::add;

    @After
    public void drain() throws Exception {
        AckQueue.executor.submit(() -> { }).get();
    }

    private void launch(Intent intent) {
        // FileProvider keeps the roots it read, and each test here has a new cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
        shadow = shadowOf(activity);
    }

    private static FileChooserParams params(boolean capture) {
        return new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /** The last activity started for a result; earlier ones are dropped. */
    private Intent lastStartedForResult() {
        Intent last = null;
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; )
            last = next.intent;
        return last;
    }

    /** Answers the last permission request as the system does. */
    private void answerPermission(int result) {
        Intent request = lastStartedForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /** Stands in for the device's WebView engine, which parses a chooser's result. */
    private static void setWebViewEngine(boolean present) {
        InvocationHandler parse = (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null
                ? new Uri[]{((Intent) args[1]).getData()} : null;
        Object statics = Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class}, parse);
        Object engine = Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> statics);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", present ? engine : null);
    }

    @Test
    public void launchShowsTheStartPageWithTheBridge() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("http://127.0.0.1:8787/app", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("WernerGoNative") instanceof DeviceBridge);
    }

    @Test
    public void notificationTapQueuesOpenedAndLoadsOnlyASafePage() {
        launch(new Intent().putExtra("native_notification_id", "42").putExtra("native_href", "/app/approvals/42"));
        assertEquals("http://127.0.0.1:8787/app/approvals/42", web.getLastLoadedUrl());
        assertEquals("OPENED:42", AckQueue.loadAcks(activity).get(0).key());

        activity.onNewIntent(new Intent().putExtra("native_notification_id", "43").putExtra("native_href", "//evil.example/app"));
        assertEquals("http://127.0.0.1:8787/app/approvals/42", web.getLastLoadedUrl());
    }

    @Test
    public void navigationBranches() {
        launch(new Intent());
        WebViewClient client = web.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8787/app/leads"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1:8787/app"));
        assertNull(shadow.getNextStartedActivity());
        for (String url : new String[]{"https://example.com/", "http://127.0.0.1:9999/app", "mailto:a@example.com"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
    }

    @Test
    public void pickedFileReachesThePage() {
        launch(new Intent());
        setWebViewEngine(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback, params(false)));
        Intent picker = lastStartedForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/picked/1");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) answers.get(0));
        assertNull(activity.fileChooserCallback);

        // With capture, a chooser also offers the camera, which answers with the kept Uri.
        web.getWebChromeClient().onShowFileChooser(webView, callback, params(true));
        Intent chooser = lastStartedForResult();
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, (Uri[]) answers.get(1));
        setWebViewEngine(false);
    }

    @Test
    public void captureAsksForTheCameraFirstAndADenialAnswersNothing() {
        launch(new Intent());
        web.getWebChromeClient().onShowFileChooser(webView, callback, params(true));
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void notificationPermissionIsAskedOnce() {
        launch(new Intent());
        web.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:8787/app");
        assertEquals(EVENT, web.getLastEvaluatedJavascript());
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        web.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:8787/app");
        assertSame(asked, shadow.getLastRequestedPermission());
    }

    @Test
    public void tokenChangeReachesThePage() {
        launch(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        webView.evaluateJavascript("0", null);
        WernerGoApplication.broadcastTokenChanged(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EVENT, web.getLastEvaluatedJavascript());
    }

    @Test
    public void permissionAnswersAndTlsErrors() {
        launch(new Intent());
        WebChromeClient chrome = web.getWebChromeClient();
        List<String> outcomes = new ArrayList<>();
        class Request extends PermissionRequest {
            final String[] resources;
            Request(String... resources) { this.resources = resources; }
            @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1:8787"); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { outcomes.add("grant " + granted[0]); }
            @Override public void deny() { outcomes.add("deny"); }
        }
        chrome.onPermissionRequest(new Request(PermissionRequest.RESOURCE_MIDI_SYSEX));
        Request video = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        assertEquals(video, activity.pendingPermissionRequest);
        answerPermission(PackageManager.PERMISSION_DENIED);
        chrome.onPermissionRequest(video);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("deny", "deny", "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), outcomes);
        assertNull(activity.pendingPermissionRequest);

        // A granted camera opens the waiting chooser.
        chrome.onShowFileChooser(webView, callback, params(true));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_CHOOSER, lastStartedForResult().getAction());

        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8787", (origin, allow, retain) -> outcomes.add(origin + " " + allow));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("http://127.0.0.1:8787 true", outcomes.get(3));

        boolean[] cancelled = {false};
        web.getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }
}
