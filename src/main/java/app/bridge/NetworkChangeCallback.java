/*
 * Network callback that queues a flush of pending notification acknowledgements each time a
 * network becomes available.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import za.co.belrarix.wernergo.WernerGoApplication;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final WernerGoApplication application;
    public NetworkChangeCallback(WernerGoApplication application) { this.application = application; }
    @Override public final void onAvailable(Network network) { AckQueue.flushAsync(application); }
}
