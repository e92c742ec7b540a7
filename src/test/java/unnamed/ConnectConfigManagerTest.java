/*
 * Exercises ConnectConfigManager against a loopback server: the full DNS-to-race path, the
 * system-resolver fallback, skipping DNS when a server list is passed in, the error code each
 * failing step yields, and the sub-module code set by a fallback winner.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static stubs.LoopbackServer.endpoint;

import com.blankj.utilcode.util.GsonUtils;
import com.ioik.network.entity.ConnectConfigEntity;
import com.ioik.network.entity.ConnectErrorEntity;
import com.ioik.network.entity.IMServerListEntity;
import com.ioik.network.exception.ConnectException;
import com.ioik.network.https.HttpsManager;

import org.junit.Test;

import io.sentry.Sentry;

public class ConnectConfigManagerTest extends ConnectTestBase {

    @Test
    public void connectConfigThroughTheFiveDnsTypes() throws Exception {
        final int imPort = server.startImServer();
        server.answerNavigationDomain();
        // The HTTP endpoints are an inactive 8081 and an active 8080, so the expected HTTP choice
        // is 8080.
        server.navigation.put("app1", server.navigationDocument(endpoint(imPort, true),
                endpoint(8081, false) + "," + endpoint(8080, true)));

        final ConnectConfigEntity config = manager.getConnectConfigForApp("app1", false);

        assertEquals("127.0.0.1:" + imPort, config.getRacTcpResult().getUrl());
        assertEquals("http://127.0.0.1:8080", config.getRacHttpResult().getUrl());
        // DNS lookups may still be finishing after the config returns, so this polls up to 50
        // times at 100 ms, five seconds in all, for five hits.
        for (int i = 0; i < 50 && server.hits("dns") < 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, server.hits("dns"));
        assertTrue(manager.getConnectCacheStore().getString("connect_config_v3app1", "").contains("127.0.0.1:" + imPort));
        assertNotNull(HttpsManager.getInstance().getSslSocketFactory());
        // The navigation document's reporting URLs are applied.
        assertEquals(server.url("/logan"), LoganConfigurator.getServerUrl());
        ErrorReporter.getInstance().report("014099", "after connect config");
        // Sentry sends in the background; flushing for up to five seconds lets the loopback server
        // receive the envelope carrying code 014099.
        Sentry.flush(5000);
        assertTrue(server.envelopes.stream().anyMatch(envelope -> envelope.contains("014099")));
    }

    @Test
    public void defaultResolverWhenEveryDohServiceIsDown() throws Exception {
        // Pointing all three DoH services at a failing path means resolution has to come from the
        // system resolver, with the domain set to localhost.
        for (String service : new String[]{"ali", "tenc", "cf"}) {
            System.setProperty("dns." + service, server.url("/down"));
        }
        System.setProperty("navigation.domain.US", "localhost");
        final int imPort = server.startImServer();
        server.navigation.put("app1", server.navigationDocument(endpoint(imPort, true), endpoint(8080, true)));

        assertEquals("127.0.0.1:" + imPort, manager.getConnectConfigForApp("app1", false).getRacTcpResult().getUrl());
    }

    @Test
    public void listHandedInSkipsDnsAndNavigation() throws Exception {
        final int imPort = server.startImServer();

        // The zero hit counts below show that a passed-in list bypasses both DNS and the
        // navigation fetch.
        final ConnectConfigEntity config = manager.getConnectConfig("app1", serverList(imPort, true), false);

        assertEquals("127.0.0.1:" + imPort, config.getRacTcpResult().getUrl());
        assertEquals(0, server.hits("dns"));
        assertEquals(0, server.hits("navigation:app1"));
    }

    @Test
    public void failureThrowsTheTypeOfItsStep() throws Exception {
        System.setProperty("navigation.domain.US", "localhost");
        server.navigation.put("noTcp", server.navigationDocument(endpoint(CLOSED_PORT, true), endpoint(8080, true)));
        server.navigation.put("noHttp", server.navigationDocument(endpoint(server.startImServer(), true), endpoint(8080, false)));

        final ConnectErrorEntity tcpError = assertThrows(ConnectException.class,
                () -> manager.getConnectConfigForApp("noTcp", false)).getConnectError();
        // Each failing step leaves its own error-type suffix: 20 for no TCP winner, 10 for no HTTP
        // endpoint, and 00 when no server list could be fetched.
        assertTrue(tcpError.getErrorCodeBuilder().build().endsWith("20"));
        // For the unreachable TCP case the test expects two navigation fetches and four recorded
        // TCP failures from one call.
        assertEquals(2, server.hits("navigation:noTcp"));
        assertEquals(4, tcpError.getTcpFailure().size());

        final ConnectErrorEntity httpError = assertThrows(ConnectException.class,
                () -> manager.getConnectConfigForApp("noHttp", false)).getConnectError();
        assertTrue(httpError.getErrorCodeBuilder().build().endsWith("10"));

        final ConnectErrorEntity listError = assertThrows(ConnectException.class,
                () -> manager.getConnectConfigForApp("noDocument", false)).getConnectError();
        assertTrue(listError.getErrorCodeBuilder().build().endsWith("00"));
    }

    @Test
    public void fallbackWinnerGivesTheRegionSuffix() throws Exception {
        final int imPort = server.startImServer();
        final IMServerListEntity list = serverList(imPort, true);

        assertEquals("01", subModule(manager.requestConnectConfig("app1", "CN", list, false)));
        System.setProperty("fallback.endpoints.CN", "127.0.0.1:" + imPort);
        System.setProperty("fallback.endpoints.US", "127.0.0.2:1, 127.0.0.1:" + imPort);
        assertEquals("08", subModule(manager.requestConnectConfig("app1", "CN", list, false)));
        assertEquals("09", subModule(manager.requestConnectConfig("app1", "US", list, false)));
    }

    private IMServerListEntity serverList(int imPort, boolean httpActive) {
        // Parses the same navigation document the server would send, so tests can pass a list
        // directly; httpActive sets the active flag of the 8080 endpoint.
        return GsonUtils.fromJson(server.navigationDocument(endpoint(imPort, true), endpoint(8080, httpActive)),
                IMServerListEntity.class);
    }

    private static String subModule(ConnectConfigEntity config) {
        // Reads only the sub-module part of the error code, without the 01 module prefix or the
        // type suffix.
        return config.getConnectError().getErrorCodeBuilder().getSubModuleCode();
    }
}
