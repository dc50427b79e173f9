package unnamed;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The device's part of Network.openConnection, which Robolectric's android-all lacks: opens the URL
 * plainly and keeps the handle of the network that it was called on.
 */
@Implements(Network.class)
public class OpeningShadowNetwork extends ShadowNetwork {
    public static Long openedOnHandle;

    @RealObject
    private Network network;

    @Implementation
    public URLConnection openConnection(URL url) throws IOException {
        openedOnHandle = network.getNetworkHandle();
        return url.openConnection();
    }
}
