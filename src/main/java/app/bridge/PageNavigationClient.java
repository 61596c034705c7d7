/*
 * WebView client for the main activity. Both URL override overloads delegate to the activity's
 * navigation handler, and page start and finish toggle the progress bar. A finished load flushes
 * cookies, notifies the activity and may request the notification permission once. SSL errors
 * cancel the load, and a lost renderer destroys the view and recreates the activity.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import za.co.belrarix.wernergo.MainActivity;

public final class PageNavigationClient extends WebViewClient {
    public final MainActivity activity;
    public PageNavigationClient(MainActivity activity) { this.activity = activity; }

    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return MainActivity.handleNavigation(activity, request.getUrl());
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return MainActivity.handleNavigation(activity, Uri.parse(url));
    }

    @Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override public final void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        // Writes the cookie store to disk after each load.
        CookieManager.getInstance().flush();
        activity.afterPageLoaded();

        // Ask for the notification permission only once per installation.
        if (Build.VERSION.SDK_INT >= 33
                && androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            boolean prompted;
            synchronized (DeviceSupport.class) {
                prompted = activity.getSharedPreferences("werner_go_native_device_v1", Context.MODE_PRIVATE)
                        .getBoolean("notification_prompted", false);
            }
            // The flag is saved before launching, so later page loads do not ask again even if the
            // prompt is never answered.
            if (!prompted) {
                synchronized (DeviceSupport.class) {
                    activity.getSharedPreferences("werner_go_native_device_v1", Context.MODE_PRIVATE)
                            .edit().putBoolean("notification_prompted", true).apply();
                }
                activity.notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the request; no path here proceeds.
        handler.cancel();
    }

    @Override public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        view.destroy();
        activity.recreate();
        // Returning true marks the renderer loss as handled, so the app process is not killed.
        return true;
    }
}
