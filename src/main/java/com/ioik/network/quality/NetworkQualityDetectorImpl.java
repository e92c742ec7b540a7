/*
 * Runs a repeating check on one background thread: each run asks ConnectivityManager for a
 * connected network, times a TCP connect to the first active IM server, and maps the latency to a
 * quality level for the listener. The synchronized start and stop share the scheduler field, and
 * each start cancels the previous schedule before creating a new one.
 */
package com.ioik.network.quality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ioik.network.entity.IMServerListEntity;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.AppLogger;
import unnamed.NetworkServiceLocator;

/**
 * 每隔 quality.interval.ms 检查当前网络，并计时连接第一个可用IM服务器
 * 无网络或连接失败为 UNAVAILABLE，耗时不超过 quality.poor.ms 为 GOOD，否则为 POOR
 */
public class NetworkQualityDetectorImpl implements NetworkQualityDetector {

    private static final String TAG = "NetWork->NetworkQualityDetector";

    private final Context context;
    private volatile DetectionListener listener;
    private ScheduledExecutorService scheduler;

    public NetworkQualityDetectorImpl(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void startDetection(IMServerListEntity imServerList) {
        stopDetection();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0 runs the first check at once; the interval counts from the end of one
        // run, so a slow connect pushes later runs back. A non-positive interval makes
        // scheduleWithFixedDelay throw.
        scheduler.scheduleWithFixedDelay(() -> detect(imServerList), 0,
                NetworkServiceLocator.getIntSetting("quality.interval.ms"), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stopDetection() {
        if (scheduler != null) {
            // shutdownNow interrupts a running check and drops pending ones; it does not wait for
            // the current run to end.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    @Override
    public void setDetectionListener(DetectionListener listener) {
        this.listener = listener;
    }

    private void detect(IMServerListEntity imServerList) {
        NetworkQuality quality = NetworkQuality.UNAVAILABLE;
        long latencyMs = -1;
        final NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            try (Socket socket = new Socket()) {
                // Chosen inside the try, so when no server is active the IllegalStateException is
                // caught and the run reports UNAVAILABLE with latency -1.
                final IMServerListEntity.IMServerEndpoint server = firstActiveServer(imServerList);
                final long start = System.nanoTime();
                socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), NetworkServiceLocator.getIntSetting("tcp.timeout.ms"));
                latencyMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                // With quality.poor.ms at 300, a 120 ms connect gives GOOD, exactly 300 ms still
                // gives GOOD, and 301 ms gives POOR.
                quality = latencyMs <= NetworkServiceLocator.getIntSetting("quality.poor.ms") ? NetworkQuality.GOOD : NetworkQuality.POOR;
            } catch (Exception e) {
                AppLogger.warn(TAG, "detect failed, e=" + e);
            }
        }
        // Reads the volatile field once, so a concurrent setDetectionListener(null) cannot land
        // between the null check and the call.
        final DetectionListener current = listener;
        if (current != null) {
            current.onQualityDetected(quality, latencyMs);
        }
    }

    private static IMServerListEntity.IMServerEndpoint firstActiveServer(IMServerListEntity imServerList) {
        for (IMServerListEntity.IMServerEndpoint server : imServerList.getImServers()) {
            if (server != null && server.isActive()) {
                return server;
            }
        }
        throw new IllegalStateException("no active IM server");
    }
}
