/*
 * Gets the system ConnectivityManager once at construction and reports which Wi-Fi network, if
 * any, is up. wifiNetwork scans every network the manager lists and returns the handle of the
 * first one whose capabilities include Wi-Fi transport.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkMonitor {
    public final ConnectivityManager connectivityManager;
    public boolean registered;

    public NetworkMonitor(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The handle of a connected Wi-Fi network, or null when there is none.
     */
    public Long wifiNetwork() {
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // getNetworkCapabilities gives null for a network the system no longer knows, so such
            // a network is skipped rather than dereferenced.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return network.getNetworkHandle();
            }
        }
        return null;
    }
}
