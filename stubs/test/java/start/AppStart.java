// The README's start: the whole app run in Robolectric against the stub servers (not a test; run with -Dtest=AppStart).
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shadow.ShadowLocalServerSocket;
import shadow.ShadowLocalSocket;
import shadow.ShadowVpnServiceBuilder;

/**
 * Launches the app, runs it start.seconds (default 40), then applies each start.tap entry (back,
 * wait or id), saving texts and screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class}, qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = AppHost.launch();
        host.run(Long.getLong("start.seconds", 40) * 1000);
        show(host, "start");
        String[] taps = System.getProperty("start.tap", "").split(",");
        for (int i = 0; i < taps.length; i++) {
            if (taps[i].isEmpty()) continue;
            if (taps[i].equals("back")) host.pressBack();
            else if (!taps[i].equals("wait")) host.tap(taps[i]);
            host.run(4000);
            show(host, "start-" + (i + 1));
        }
        host.stop();
    }

    private static void show(AppHost host, String name) throws Exception {
        System.out.println(host.texts() + "[start] saved " + host.screenshot(name));
    }
}
