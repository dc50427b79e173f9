/*
 * Holds one signed-in account's settings in immutable fields, which JobStorage.saveAccount writes
 * under keys such as owner, token, base_url and wifi_only.
 */
package unnamed;

public final class Account {
    public final boolean wifiOnly;
    public final String owner;
    public final String token;
    public final String baseUrl;
    public final String notificationTitle;

    public Account(boolean wifiOnly, String owner, String token, String baseUrl, String notificationTitle) {
        this.wifiOnly = wifiOnly;
        this.owner = owner;
        this.token = token;
        this.baseUrl = baseUrl;
        this.notificationTitle = notificationTitle;
    }
}
