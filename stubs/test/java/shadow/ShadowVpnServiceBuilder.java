// Robolectric shadow for android.net.VpnService.Builder, whose address checks fail on the JDK; it records the tunnel settings.
package shadow;

import android.net.VpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Records addresses and routes as text, without the real Builder's argument checks that throw
 * IllegalArgumentException.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static final List<String> SETTINGS = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        SETTINGS.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        SETTINGS.add("route " + address + "/" + prefixLength);
        return builder;
    }
}
