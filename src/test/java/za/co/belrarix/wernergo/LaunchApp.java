package za.co.belrarix.wernergo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric, its host here, as the launcher does: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Start page: " + webView.getLastLoadedUrl());
        System.out.println("WernerGoNative: " + webView.getJavascriptInterface("WernerGoNative"));
    }
}
