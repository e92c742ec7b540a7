package unnamed;

import com.blankj.utilcode.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubs.LoopbackServer;

/**
 * Each test gets a fresh loopback stand-in with the settings pointed at it, and empty caches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectTestBase {

    protected final ConnectConfigManager manager = ConnectConfigManager.getInstance();
    protected LoopbackServer server;

    @Before
    public void startStandIns() throws IOException {
        Utils.init(RuntimeEnvironment.getApplication());
        server = new LoopbackServer();
        server.pointSettingsHere();
        manager.clearConnectCache();
    }

    @After
    public void stopStandIns() throws IOException {
        System.clearProperty("fallback.endpoints.CN");
        System.clearProperty("fallback.endpoints.US");
        server.close();
    }

    /** Below the ephemeral range: nothing listens, and no connect can land on itself or a later server. */
    protected static final int CLOSED_PORT = 1;
}
