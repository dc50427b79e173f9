/*
 * The action receives no Network argument, so it must read connectivity again itself to learn
 * which event fired and what is connected now.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Runs the action whenever the default network comes or goes.
 */
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;
    public final Runnable action;

    public DefaultNetworkCallback(NetworkMonitor monitor, Runnable action) {
        this.monitor = monitor;
        this.action = action;
    }

    @Override
    public void onAvailable(Network network) {
        action.run();
    }

    @Override
    public void onLost(Network network) {
        // A loss runs the same action as a gain.
        action.run();
    }
}
