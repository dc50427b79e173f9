package unnamed;

/**
 * Stops a Wi-Fi-only transfer with "wifi_required" once its Wi-Fi network is gone.
 */
public final class WifiSink {
    public final CloudJobManager manager;
    public final long networkId;

    public WifiSink(CloudJobManager manager, long networkId) {
        this.manager = manager;
        this.networkId = networkId;
    }

    public void check() {
        Long current = manager.network.wifiNetwork();
        if (current == null || current.longValue() != networkId) {
            throw new CloudException("wifi_required");
        }
    }
}
