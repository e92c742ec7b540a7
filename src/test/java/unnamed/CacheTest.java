/*
 * Checks that clearing one app's cached config removes only its store entry and sends only that
 * app back to the navigation server, and that clearing all removes every entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.LoopbackServer.endpoint;

import com.ioik.network.entity.ConnectConfigEntity;
import com.tencent.mmkv.MMKV;

import org.junit.Test;

public class CacheTest extends ConnectTestBase {

    @Test
    public void clearOneAppThenEveryApp() throws Exception {
        // One navigation fetch at a time: the DoH zone is empty, so the system resolver is used.
        System.setProperty("navigation.domain.US", "localhost");
        final int imPort = server.startImServer();
        for (String appId : new String[]{"a", "b"}) {
            // Each app gets the same document: one active IM server on the loopback port and one
            // active HTTP endpoint on 8080.
            server.navigation.put(appId, server.navigationDocument(endpoint(imPort, true), endpoint(8080, true)));
            manager.getConnectConfigForApp(appId, false);
        }
        final MMKV store = manager.getConnectCacheStore();

        manager.clearConnectCacheForApp("a");
        assertNull(store.getString("connect_config_v3a", null));
        assertNotNull(store.getString("connect_config_v3b", null));
        // Hit counts are taken after the clear, so the comparison covers only the two calls below:
        // app a must refetch, while b must be served from cache.
        final int aHits = server.hits("navigation:a");
        final int bHits = server.hits("navigation:b");
        manager.getConnectConfigForApp("a", false);
        manager.getConnectConfigForApp("b", false);
        assertTrue(server.hits("navigation:a") > aHits);
        assertEquals(bHits, server.hits("navigation:b"));

        manager.clearConnectCache();
        assertNull(store.getString("connect_config_v3a", null));
        assertNull(store.getString("connect_config_v3b", null));
        // An empty appId must not write the bare connect_config_v3 key.
        manager.updateConnectConfigCache("", new ConnectConfigEntity());
        assertNull(store.getString("connect_config_v3", null));
    }
}
