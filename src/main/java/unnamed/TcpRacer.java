/*
 * Picks the fastest reachable IM server. race filters the active servers, starts one connect task
 * per server on its own pool thread, and takes results from an ExecutorCompletionService in
 * completion order, so the first success wins regardless of list order; failed connects are added
 * to the shared error entity's TCP list.
 */
package unnamed;

import com.ioik.network.entity.ConnectErrorEntity;
import com.ioik.network.entity.IMServerListEntity;
import com.ioik.network.entity.RaceTcpResultEntity;
import com.ioik.network.race.base.RaceFailure;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP 竞速：同时连接所有可用IM服务器，最先连上的胜出
 */
public class TcpRacer {

    private static final String TAG = "NetWork->TcpRacer";

    private final String appId;
    private final IMServerListEntity imServerList;
    private final ConnectErrorEntity connectError;

    public TcpRacer(String appId, IMServerListEntity imServerList, ConnectErrorEntity connectError) {
        this.appId = appId;
        this.imServerList = imServerList;
        this.connectError = connectError;
    }

    /**
     * @return 胜出服务器 (ip:port)，全部失败时返回 null
     */
    public RaceTcpResultEntity race() throws InterruptedException {
        final List<IMServerListEntity.IMServerEndpoint> servers = new ArrayList<>();
        for (IMServerListEntity.IMServerEndpoint server : imServerList.getImServers()) {
            if (server != null && server.isActive()) {
                servers.add(server);
            }
        }
        if (servers.isEmpty()) {
            return null;
        }
        final int timeoutMs = NetworkServiceLocator.getIntSetting("tcp.timeout.ms");
        // One thread per server lets all connects run at once; sizing by servers.size() works
        // because the empty case returned above, and a pool of zero threads would throw.
        final ExecutorService executor = Executors.newFixedThreadPool(servers.size());
        final CompletionService<String> completion = new ExecutorCompletionService<>(executor);
        try {
            for (IMServerListEntity.IMServerEndpoint server : servers) {
                completion.submit(() -> {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), timeoutMs);
                        return IpGeoUtils.formatHost(server.getIp() + ":" + server.getPort(), false);
                    } catch (Exception e) {
                        connectError.getTcpFailure().add(new RaceFailure(TAG, e));
                        // Rethrown so the future fails and the taking loop counts it as a loss
                        // instead of a winner.
                        throw e;
                    }
                });
            }
            // Takes at most one result per task: with server A refusing quickly and B accepting,
            // the first take throws ExecutionException for A and is logged, and the second returns
            // B.
            for (int i = 0; i < servers.size(); i++) {
                try {
                    final RaceTcpResultEntity result = new RaceTcpResultEntity();
                    result.setUrl(completion.take().get());
                    AppLogger.debug(TAG, "race winner, appId=" + appId + ", url=" + result.getUrl());
                    return result;
                } catch (ExecutionException e) {
                    AppLogger.warn(TAG, "race failure, appId=" + appId + ", e=" + e.getCause());
                }
            }
            return null;
        } finally {
            // Stops the pool and interrupts the losing tasks; it does not wait, so slower tasks
            // may still finish and add to tcpFailure after race returns.
            executor.shutdownNow();
        }
    }
}
