/*
 * Checks the network quality detector that the config manager starts and stops. Each probe
 * restarts detection from a navigation document listing one active IM endpoint, attaches a
 * listener that records quality and latency, and waits for the first report. A listening loopback
 * IM server must give something other than UNAVAILABLE, while a closed port or no active network
 * must give UNAVAILABLE. After stopping, the locator holds no detector and no further reports
 * arrive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.LoopbackServer.endpoint;

import android.content.Context;
import android.net.ConnectivityManager;

import com.blankj.utilcode.util.GsonUtils;
import com.ioik.network.entity.IMServerListEntity;
import com.ioik.network.quality.NetworkQualityDetector.NetworkQuality;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NetworkQualityTest extends ConnectTestBase {

    private final BlockingQueue<NetworkQuality> reports = new LinkedBlockingQueue<>();
    private volatile long latencyMs;

    @Test
    public void qualityReportsUntilStopped() throws Exception {
        // A 50 ms interval makes a still-running detector report several times within the sleeps
        // at the end.
        System.setProperty("quality.interval.ms", "50");
        assertNotEquals(NetworkQuality.UNAVAILABLE, detect(server.startImServer()));
        assertTrue(latencyMs >= 0);
        assertEquals(NetworkQuality.UNAVAILABLE, detect(CLOSED_PORT));
        // With no active network info, the next probe must report UNAVAILABLE even though its IM
        // server listens.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(NetworkQuality.UNAVAILABLE, detect(server.startImServer()));

        manager.stopNetworkQualityDetection();
        assertNull(NetworkServiceLocator.getInstance().getQualityDetector());
        // The first sleep lets a report already in flight land before the clear; the next 200 ms,
        // four intervals, must then stay silent.
        Thread.sleep(100);
        reports.clear();
        Thread.sleep(200);
        assertTrue(reports.isEmpty());
    }

    private NetworkQuality detect(int imPort) throws InterruptedException {
        // Stopping first gives each probe a new detector.
        manager.stopNetworkQualityDetection();
        manager.startNetworkQualityDetection(GsonUtils.fromJson(
                server.navigationDocument(endpoint(imPort, true), ""), IMServerListEntity.class));
        reports.clear();
        NetworkServiceLocator.getInstance().getQualityDetector().setDetectionListener((quality, latency) -> {
            latencyMs = latency;
            reports.add(quality);
        });
        // Gives null if nothing arrives within 5 seconds, which fails every assertion made on it
        // above.
        return reports.poll(5, TimeUnit.SECONDS);
    }
}
