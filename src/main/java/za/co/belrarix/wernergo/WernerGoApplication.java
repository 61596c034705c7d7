/*
 * Sets up app-wide push handling when the process starts. On Android 8 and up it registers three
 * notification channels. It then requests the FCM token, flushes queued acknowledgements and
 * registers a default-network callback. The static helpers are also used by the messaging service:
 * one sends an in-package token-changed broadcast, and one runs a token fetch on
 * FirebaseMessaging's init executor and hands the result to TokenListener on the main thread.
 */
package za.co.belrarix.wernergo;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.TokenFetchRunnable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import app.bridge.AckQueue;
import app.bridge.ChannelHelper;
import app.bridge.NetworkChangeCallback;
import app.bridge.TokenListener;

public final class WernerGoApplication extends Application {
    public static final int NONE = 0;

    public static void broadcastTokenChanged(final Context context) {
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(new Intent("za.co.belrarix.wernergo.NATIVE_TOKEN_CHANGED")
                .setPackage(context.getPackageName()));
    }

    public static void fetchPushToken(final Context context) {
        FirebaseMessaging instance;
        synchronized (FirebaseMessaging.class) {
            // Uses the default FirebaseApp, which must already be initialized or getInstance
            // throws.
            instance = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
        }
        // The source is handed to TokenFetchRunnable, and its task is what the listener waits on.
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        instance.initExecutor.execute(new TokenFetchRunnable(instance, source));
        Task<String> task = source.getTask();
        TokenListener listener = new TokenListener(context);
        task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, and below that NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel approvals = ChannelHelper.create("werner-go-approvals-v1",
                    getString(R.string.channel_approvals_name));
            approvals.setDescription("Manager actions that require approval");
            ChannelHelper.configureAlerts(approvals);
            ChannelHelper.configureBadge(approvals);
            // Creating a channel whose id already exists leaves its user-facing alert settings
            // unchanged, which is why the ids carry a version suffix.
            manager.createNotificationChannel(approvals);
            NotificationChannel sales = ChannelHelper.create("werner-go-sales-v1",
                    getString(R.string.channel_sales_name));
            sales.setDescription("New CRM leads and sales actions");
            ChannelHelper.configureAlerts(sales);
            ChannelHelper.configureBadge(sales);
            manager.createNotificationChannel(sales);
            NotificationChannel operations = ChannelHelper.create("werner-go-operations-v1",
                    getString(R.string.channel_operations_name));
            operations.setDescription("Operational Werner GO alerts");
            ChannelHelper.configureAlerts(operations);
            ChannelHelper.configureBadge(operations);
            manager.createNotificationChannel(operations);
        }
        fetchPushToken(this);
        AckQueue.flushAsync(this);
        // A failure to register is swallowed, so startup finishes without the network callback.
        try {
            getSystemService(ConnectivityManager.class)
                    .registerDefaultNetworkCallback(new NetworkChangeCallback(this));
        } catch (RuntimeException ignored) {
        }
    }
}
