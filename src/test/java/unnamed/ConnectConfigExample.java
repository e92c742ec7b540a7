/*
 * Walks the public flow end to end against a loopback server under Robolectric: fetch a config for
 * app "demo", print its TCP and HTTP endpoints, error code, log-upload URL and region, sample
 * network quality once, then clear the cache for the app and for every app.
 */
package unnamed;

import static stubs.LoopbackServer.endpoint;

import com.blankj.utilcode.util.Utils;
import com.ioik.network.entity.ConnectConfigEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.LoopbackServer;

/**
 * The library as an app uses it, against the loopback stand-ins:
 * mvn -B test -Dtest=ConnectConfigExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectConfigExample {

    @Test
    public void run() throws Exception {
        // Gives the blankj utilities the Robolectric Application before the manager runs.
        Utils.init(RuntimeEnvironment.getApplication());
        try (LoopbackServer server = new LoopbackServer()) {
            server.pointSettingsHere();
            // A 200 ms interval keeps quality samples frequent enough to arrive within the 5
            // second poll below.
            System.setProperty("quality.interval.ms", "200");
            final int imPort = server.startImServer();
            server.answerNavigationDomain();
            // Makes the geo lookup answer CN for the loopback caller.
            server.countries.put("127.0.0.1", "CN");
            server.navigation.put("demo", server.navigationDocument(endpoint(imPort, true), endpoint(8080, true)));

            final ConnectConfigManager manager = ConnectConfigManager.getInstance();
            final ConnectConfigEntity config = manager.getConnectConfigForApp("demo", false);
            System.out.println("TCP URL: " + config.getRacTcpResult().getUrl());
            System.out.println("HTTP URL: " + config.getRacHttpResult().getUrl());
            System.out.println("Error code: " + config.getConnectError().getErrorCodeBuilder().build());
            System.out.println("Logan URL: " + LoganConfigurator.getServerUrl());
            System.out.println("Region: " + manager.detectRegion());

            final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
            // Detection starts before the listener is set and its first run has no delay, so that
            // first sample can be lost; the next comes about 200 ms later. poll returns null if
            // nothing arrives within 5 seconds.
            manager.startNetworkQualityDetection(config.getImServerList());
            NetworkServiceLocator.getInstance().getQualityDetector()
                    .setDetectionListener((quality, latencyMs) -> reports.add(quality + " (" + latencyMs + " ms)"));
            System.out.println("Network quality: " + reports.poll(5, TimeUnit.SECONDS));
            manager.stopNetworkQualityDetection();

            manager.clearConnectCacheForApp("demo");
            System.out.println("Cached config after clearConnectCacheForApp: "
                    + manager.getConnectCacheStore().getString("connect_config_v3demo", null));
            manager.clearConnectCache();
            System.out.println("Cache cleared for every app");
        }
    }
}
