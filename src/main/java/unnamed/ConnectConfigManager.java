/*
 * Resolves a connection configuration for an app. It detects a region and gets an IM server list,
 * either from the caller, from five DNS-type lookups run in parallel, or from one sequential
 * "default" lookup. It then picks an HTTP endpoint and a TCP server and packages them into a
 * ConnectConfigEntity. Control runs requestConnectConfig → getNavigationNodes and
 * getOrFreshIMServerList → executeRacingAndBuildResultWithRetry → raceIMServersWithRetry →
 * retryRaceIMServers, and one ConnectErrorEntity per request gathers failures and codes along the
 * way. Racing is retried in two nested layers: two attempts with a backoff sleep inside, then one
 * refresh of navigation nodes and server list outside, for at most four race attempts. A
 * successful result is stored as JSON in an MMKV store keyed by appId, and the reporting URLs
 * carried by the server list are applied.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Pair;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.Utils;
import com.ioik.network.entity.ConnectConfigEntity;
import com.ioik.network.entity.ConnectErrorEntity;
import com.ioik.network.entity.IMServerListEntity;
import com.ioik.network.entity.NavigationNodeEntity;
import com.ioik.network.entity.RaceHttpResultEntity;
import com.ioik.network.entity.RaceTcpResultEntity;
import com.ioik.network.exception.ConnectException;
import com.ioik.network.https.HttpsManager;
import com.ioik.network.quality.NetworkQualityDetectorImpl;
import com.ioik.network.race.base.RaceFailure;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 连接配置管理器 (V3版本)
 * 
 * 核心功能：
 * 1. 根据 appId + region 获取完整的连接配置
 * 2. 串联导航节点获取、IM服务器列表获取、服务器竞速
 * 3. 管理配置缓存
 * 4. 提供降级策略
 * 
 * 竞速流程(线性流程)：
 * 第1步: 执行 HTTP 竞速
 *   ├─ 成功 → 继续第2步
 *   └─ 失败 → 当前协议重试(带退避) → 如果最大重试耗尽，触发刷新 Fallback 配置
 *
 * 第2步: 执行 TCP 竞速 (TcpRacer)
 *   ├─ 成功 → imServerList + rac_tcp_result + rac_http_result
 *   └─ 失败 → 当前协议重试(带退避) → 如果最大重试耗尽，触发刷新 Fallback 配置
 */
public class ConnectConfigManager {

    /**
     * Prefixes every log line and is also passed as the source name of each RaceFailure this class
     * records.
     */
    private static final String TAG = "NetWork->ConnectConfigManager";
    /**
     * Identifier given to MMKV.mmkvWithID in getConnectCacheStore, so every cached config lives in
     * this one store, which clearConnectConfigCache empties as a whole.
     */
    private static final String CACHE_OPEN_ID = "KV_Network_V3";
    /**
     * Joined directly to the appId with no separator to form the cache key; appId "a1" gives the
     * key "connect_config_v3a1".
     */
    private static final String CACHE_KEY_PREFIX = "connect_config_v3";

    /**
     * Volatile so that the unlocked null test in getInstance sees a fully constructed object
     * published by another thread.
     */
    public static volatile ConnectConfigManager instance;
    /**
     * Stays null until the first cache operation; getConnectCacheStore creates it, so read it
     * through that method rather than directly.
     */
    public MMKV kvStore;

    // 连接会话状态
    public final ConnectSessionState connectSession = new ConnectSessionState();

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building a manager.
     */
    public static ConnectConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConnectConfigManager.class) {
                if (instance == null) {
                    instance = new ConnectConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取连接配置 (主接口)
     *
     * @param appId          应用ID
     * @param imServerList   可用的IM服务器列表
     * @param forceFresh     是否强制刷新
     * @return 连接配置结果
     */
    public ConnectConfigEntity getConnectConfig(String appId, IMServerListEntity imServerList, boolean forceFresh) {
        // The region is detected again on every call, so a change of network or locale between
        // calls can change which navigation nodes are requested.
        String region = detectRegion();
        return requestConnectConfig(appId, region, imServerList, forceFresh);
    }

    /**
     * 获取连接配置 (简化接口)
     *
     * @param appId          应用ID
     * @param forceFresh     是否强制刷新
     * @return 连接配置结果
     */
    public ConnectConfigEntity getConnectConfigForApp(String appId, boolean forceFresh) {
        // Passing null for the list makes requestConnectConfig run the DNS, navigation and
        // server-list stages before racing.
        String region = detectRegion();
        return requestConnectConfig(appId, region, null, forceFresh);
    }

    /**
     * 获取连接配置详细信息
     *
     * @param appId          应用ID
     * @param region         区域标识
     * @param imServerList   可用的IM服务器列表，可为null
     * @param forceFresh     是否强制刷新
     * @return 连接配置结果
     */
    public ConnectConfigEntity requestConnectConfig(String appId, String region, IMServerListEntity imServerList,
                                                   boolean forceFresh) {
        AppLogger.debug(TAG, "=== V3 ConnectConfig Start ===");
        AppLogger.info(TAG, "AppId: " + appId + ", Region: " + region + ", ImServerList: " + imServerList + ", ForceFresh: " + forceFresh);

        // 0. 开始新的会话
        connectSession.startSession();
        // A new error entity per request: the sequential navigation, server-list and race steps
        // all write failures and codes into it, and it ends up inside the returned config or the
        // thrown ConnectException.
        ConnectErrorEntity connectError = new ConnectErrorEntity();

        // Every failure leaves as a ConnectException: those raised by the steps pass through
        // unchanged, and any other exception is wrapped with initialization error type 00.
        try {
            // 0. 5种并发DNS解析及对应的导航节点获取和获取IM服务器列表
            if (imServerList == null) {
                AppLogger.debug(TAG, ">>> Step 0: 5种并发DNS解析及对应的导航节点获取和获取IM服务器列表");
                try {
                    // One thread per DNS type, so all five lookups run at once instead of queueing
                    // behind each other.
                    final ExecutorService dnsExecutor = Executors.newFixedThreadPool(5);
                    // These type strings are passed unchanged to NavigationNodeProvider through
                    // getNavigationNodes; how each is resolved is decided there.
                    final List<String> dnsTypes = new ArrayList<>();
                    dnsTypes.add("dns_ali_4a");
                    dnsTypes.add("dns_ali_txt");
                    dnsTypes.add("dns_tenc_4a");
                    dnsTypes.add("dns_cf_txt");
                    dnsTypes.add("dns_cf_4a");
                    final List<Future<Pair<String, IMServerListEntity>>> futures = new ArrayList<>();
                    // forEach only submits on the calling thread; each task runs navigation and
                    // server-list fetching for its own DNS type and fails by throwing, so each
                    // Future either yields a non-null list or throws from get().
                    dnsTypes.forEach(dnsType -> {
                        futures.add(dnsExecutor.submit(() -> {
                            // Each task writes into its own error entity, so the five threads
                            // never share one and their failure codes never reach the request's
                            // connectError.
                            ConnectErrorEntity connectError_dns = new ConnectErrorEntity();
                            List<NavigationNodeEntity> navigationNodes = getNavigationNodes(dnsType, region, connectError_dns);
                            // An empty node list is turned into a ConnectException here; get()
                            // below receives it wrapped in an ExecutionException and only logs it.
                            if(navigationNodes == null || navigationNodes.isEmpty()) {
                                AppLogger.error(TAG, dnsType + "的导航节点为空, errorCode=" + connectError_dns.getErrorCodeBuilder().build());
                                throw new ConnectException("Failed to get navigation nodes dnsType=" + dnsType, connectError_dns);
                            }else{
                                AppLogger.debug(TAG, dnsType + "获取到 " + navigationNodes.size() + " 个导航节点");
                            }

                            // forceFresh is passed through unchanged, so every parallel task asks
                            // for a refresh only when the caller did.
                            IMServerListEntity imServerListCurrent = getOrFreshIMServerList(appId, navigationNodes, region, forceFresh, connectError_dns);
                            if(imServerListCurrent == null) {
                                connectError_dns.getErrorCodeBuilder().withInitializationErrorType("00");
                                throw new ConnectException("Failed to get IM server list dnsType=" + dnsType, connectError_dns);
                            }

                            return new Pair<>(dnsType, imServerListCurrent);
                        }));
                    });

                    // Futures are read in submission order and get() blocks on each in turn, so
                    // the list taken is from the first DNS type in list order whose task succeeds,
                    // not necessarily the first to finish; a failed task is logged and the next
                    // one is read.
                    for (Future<Pair<String, IMServerListEntity>> future : futures) {
                        try {
                            final Pair<String, IMServerListEntity> result = future.get();
                            if(result.second != null){
                                // 获取到最快的结果并且有效
                                imServerList = result.second;
                                // 上报最快返回有效结果的DNS类型
                                ErrorReporter.getInstance().report(
                                        "dnsType=" + result.first,
                                        "已获取到最快的有效结果 imServerList=" + imServerList);
                                AppLogger.debug(TAG, "已获取到最快的有效结果 dnsType=" + result.first + "，imServerList=" + imServerList);
                                // 找到结果后关闭线程池，不再接受新任务
                                dnsExecutor.shutdown();
                                // shutdown refuses new tasks but lets the already submitted
                                // lookups run on; break leaves the remaining futures unread.
                                break;
                            }
                        } catch (Exception e) {
                            AppLogger.error(TAG, "并发解析DNS或后续执行发生异常 e=" + e);
                        }
                    }
                    // Reached after the loop on every normal path, including when no task
                    // succeeded; a second shutdown after the break has no further effect.
                    dnsExecutor.shutdown();
                } catch (Exception e) {
                    // Only failures of the parallel setup itself reach here, and they are
                    // swallowed so the sequential path below still runs; the code logged is the
                    // request's, which the tasks never write to.
                    AppLogger.error(TAG, "V3 ConnectConfig SDK DNS FAILED，ErrorCode: " + connectError.getErrorCodeBuilder().build() + ", Message: " + e.getMessage());
                }
            }

            // 如果并发解析失败了，也不要放弃，使用原有的逻辑这继续
            if(imServerList == null) {
                // Reached only when the caller gave no list and no parallel task produced one; a
                // caller-supplied list skips both stages.
                ErrorReporter.getInstance().report("014099", "使用阿里腾讯CloudFlare解析的DNS都未成功,执行旧逻辑兜底");
                // 1. DNS解析和导航节点获取
                AppLogger.debug(TAG, ">>> Step 1: DNS Resolution & Navigation Nodes");
                // The sequential path uses the "default" DNS type and the request's own
                // connectError, so its failure codes are the ones carried by the thrown exception.
                List<NavigationNodeEntity> navigationNodes = getNavigationNodes("default", region, connectError);
                // Unlike a failed parallel task, failure here ends the whole request.
                if (navigationNodes == null || navigationNodes.isEmpty()) {
                    AppLogger.error(TAG, "Step 1 FAILED: No navigation nodes available, errorCode=" + connectError.getErrorCodeBuilder().build());
                    throw new ConnectException("Failed to get navigation nodes", connectError);
                }
                AppLogger.debug(TAG, "Step 1 SUCCESS: Got " + navigationNodes.size() + " navigation nodes");

                // 2. 获取或刷新IM服务器列表
                AppLogger.debug(TAG, ">>> Step 2: IM Server List Fetching");
                imServerList = getOrFreshIMServerList(appId, navigationNodes, region, forceFresh, connectError);
                if (imServerList == null) {
                    AppLogger.error(TAG, "Step 2 FAILED: No IM server list available, errorCode=" + connectError.getErrorCodeBuilder().build());
                    connectError.getErrorCodeBuilder().withInitializationErrorType("00");
                    throw new ConnectException("Failed to get IM server list", connectError);
                }
                // The list is non-null and non-empty here, because getOrFreshIMServerList returns
                // null in every other case.
                AppLogger.debug(TAG, "Step 2 SUCCESS: Got " + imServerList.getImServers().size() + " IM servers");
            }

            // 3. 服务器竞速及结果构建
            AppLogger.debug(TAG, ">>> Step 3: Server Racing & Result Building");
            // The "default" type is also what the outer retry refreshes with, whichever DNS type
            // supplied the list being raced.
            final ConnectConfigEntity result = executeRacingAndBuildResult("default", appId, imServerList, connectError, region);
            
            AppLogger.info(TAG, "=== V3 ConnectConfig SUCCESS ===");
            AppLogger.info(TAG, "TCP: " + (result.getRacTcpResult() != null ? result.getRacTcpResult().getUrl() : "null"));
            AppLogger.info(TAG, "HTTP: " + (result.getRacHttpResult() != null ? result.getRacHttpResult().getUrl() : "null"));

            return result;

        } catch (ConnectException e) {
            AppLogger.error(TAG, "V3 ConnectConfig FAILED，ErrorCode: " + connectError.getErrorCodeBuilder().build() + ", Message: " + e.getMessage());
            // Rethrown as is so the codes already set by the failing step are kept.
            throw e;
        } catch (Exception e) {
            AppLogger.error(TAG, "V3 ConnectConfig FAILED，EXCEPTION: " + e.getMessage());
            connectError.getErrorCodeBuilder().withInitializationErrorType("00");
            // Wrapped so callers see one exception type; type 00 marks the failure as coming from
            // this stage.
            throw new ConnectException("Unexpected error: " + e.getMessage(), connectError);
        }
    }

    /**
     * 执行竞速并构建最终结果
     *
     * @param appId          应用ID
     * @param imServerList   IM服务器列表
     * @param region         区域
     * @return 连接配置结果
     */
    public final ConnectConfigEntity executeRacingAndBuildResult(String dnsType, String appId, IMServerListEntity imServerList,
                                                                 ConnectErrorEntity connectError, String region) {
        // Starts the outer layer at count 0, which allows exactly one refresh of navigation nodes
        // and server list before giving up.
        return executeRacingAndBuildResultWithRetry(dnsType, appId, imServerList, connectError, region, 0);
    }

    /**
     * 执行竞速并构建最终结果，支持自动重试机制
     * 
     * 重试流程：
     * 1. 如果竞速成功，返回结果
     * 2. 如果竞速失败且重试次数未用完：
     *    - 重新获取导航配置和服务器列表
     *    - 重新执行竞速
     * 3. 如果重试次数用完，抛出异常
     *
     * @param dnsType        DNS类型
     * @param appId          应用ID
     * @param imServerList   IM服务器列表
     * @param connectError   错误实体
     * @param region         区域
     * @param retryCount     当前重试次数 (0表示首次执行)
     * @return 连接配置结果
     * @throws ConnectException 所有重试都失败时抛出
     */
    public final ConnectConfigEntity executeRacingAndBuildResultWithRetry(String dnsType,
                                                                          String appId,
                                                                          IMServerListEntity imServerList,
                                                                          ConnectErrorEntity connectError,
                                                                          String region,
                                                                          int retryCount) {
        // Failure path of one request: raceIMServers makes up to two attempts; if they fail and
        // retryCount is 0, the app's caches are cleared, nodes and list are fetched again, and
        // this method recurses with count 1, allowing two more attempts before the exception
        // below.
        try {
            // Step 3: 竞速 (应用层聚合)
            AppLogger.debug(TAG, "executeRacingAndBuildResultWithRetry, step1: IM server racing, attempt=" + (retryCount + 1));
            // A null result comes from an interrupted backoff sleep and is handled exactly like a
            // failed race.
            final RaceResult raceResult = raceIMServers(appId, imServerList, region, connectError);

            // 竞速失败
            if (raceResult == null || !raceResult.isSuccess()) {
                AppLogger.error(TAG, "executeRacingAndBuildResultWithRetry, IM server racing failed, attempt=" + (retryCount + 1));

                // 如果还有重试机会，则重新请求导航节点
                if (retryCount < 1) {
                    AppLogger.debug(TAG, "executeRacingAndBuildResultWithRetry, retry with fresh navigation config, attempt=" + (retryCount + 1));
                    // Removes this app's stored config and calls the locator's clearAppCache
                    // before fetching again.
                    clearConnectCacheForApp(appId);
                    List<NavigationNodeEntity> freshNavigationNodes = getNavigationNodes(dnsType, region, connectError);
                    if (freshNavigationNodes == null || freshNavigationNodes.isEmpty()) {
                        AppLogger.error(TAG, "executeRacingAndBuildResultWithRetry, failed to get fresh navigation nodes");
                        throw new ConnectException("Failed to get fresh navigation nodes", connectError);
                    }

                    // forceFresh is true here whatever the caller asked for, so the retry always
                    // requests a new list.
                    IMServerListEntity freshImServerList = getOrFreshIMServerList(appId, freshNavigationNodes, region, true, connectError);
                    if (freshImServerList == null) {
                        AppLogger.error(TAG, "executeRacingAndBuildResultWithRetry, failed to get fresh IM server list");
                        throw new ConnectException("Failed to get fresh IM server list", connectError);
                    }

                    // 递归重试
                    return executeRacingAndBuildResultWithRetry(dnsType, appId, freshImServerList, connectError, region, retryCount + 1);
                }

                AppLogger.error(TAG, "executeRacingAndBuildResultWithRetry, all retries exhausted, IM server racing failed");
                // By now the error entity carries the codes from the last race, including type 10
                // or 20 when retryRaceIMServers found no type set.
                throw new ConnectException("IM server racing failed after all retries", connectError);
            }

            // Step 4: 结果构建
            final RaceTcpResultEntity msgServer = raceResult.getTcpResult();
            // On success the TCP result is non-null with a non-empty URL, and the HTTP result is
            // set as well, since TCP racing only starts after HTTP succeeds.
            final RaceHttpResultEntity httpEndpoint = raceResult.getHttpResult();
            final ConnectConfigEntity result = new ConnectConfigEntity();
            result.setRacTcpResult(msgServer);
            result.setRacHttpResult(httpEndpoint);
            // The stored list is the one actually raced, which after a refresh is the fresh list
            // rather than the caller's.
            result.setImServerList(imServerList);
            result.setConnectError(connectError);

            // Step 5: 应用 Reporting URLs
            applyReportingUrls(imServerList);

            // 缓存配置
            updateConnectConfigCache(appId, result);

            AppLogger.debug(TAG, "Racing SUCCESS: TCP=" + msgServer.getUrl() +
                    ", HTTP=" + (httpEndpoint != null ? httpEndpoint.getUrl() : "null"));
            return result;

        } catch (ConnectException e) {
            AppLogger.error(TAG, "executeRacingAndBuildResultWithRetry failed, appId=" + appId +
                    ", attempt=" + (retryCount + 1) + ", e=" + e.getMessage());
            // Rethrown unchanged, so a failure in the recursive call is logged once per recursion
            // level, first with attempt 2 and then with attempt 1.
            throw e;
        } catch (Exception e) {
            AppLogger.error(TAG, "executeRacingAndBuildResultWithRetry unexpected error, appId=" + appId +
                    ", attempt=" + (retryCount + 1) + ", e=" + e);
            // Unexpected exceptions in this stage get type 20, unlike the type 00 used by
            // requestConnectConfig for the same case.
            connectError.getErrorCodeBuilder().withInitializationErrorType("20");
            throw new ConnectException("Unexpected error: " + e.getMessage(), connectError);
        }
    }

    /**
     * ======================
     * Step 1: 获取导航节点
     * ======================
     */
    public final List<NavigationNodeEntity> getNavigationNodes(String dnsType, String region, ConnectErrorEntity connectError) {
        AppLogger.debug(TAG, "getNavigationNodes, dnsType=" + dnsType + ", region=" + region);

        // Every failure becomes null with initialization type 00, so callers never get an
        // exception or an empty list from here; exceptions are also added to the oss failure list.
        try {
            final List<NavigationNodeEntity> nodes = NavigationNodeProvider.getInstance().getNavigationNodes(dnsType, region, connectError);

            if (nodes != null && !nodes.isEmpty()) {
                AppLogger.debug(TAG, "getNavigationNodes success, nodes count=" + nodes.size());
                return nodes;
            } else {
                AppLogger.error(TAG, "getNavigationNodes failed, no nodes returned, dnsType=" + dnsType);
                connectError.getErrorCodeBuilder().withInitializationErrorType("00");
                return null;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getNavigationNodes exception, dnsType=" + dnsType + ", e=" + e);
            connectError.getOssFailure().add(new RaceFailure(TAG, new RuntimeException("getNavigationNodes exception, dnsType=" + dnsType + ", e=" + e)));
            connectError.getErrorCodeBuilder().withInitializationErrorType("00");
            return null;
        }
    }

    /**
     * ======================
     * Step 2: IM服务器列表
     * ======================
     */

    /**
     * 获取或刷新IM服务器列表
     *
     * @param appId           应用ID
     * @param navigationNodes 导航节点列表
     * @param region          区域
     * @param forceFresh      是否强制刷新
     * @param connectError    错误信息
     * @return IM服务器列表
     */
    public final IMServerListEntity getOrFreshIMServerList(String appId, List<NavigationNodeEntity> navigationNodes,
                                                           String region, boolean forceFresh, ConnectErrorEntity connectError) {
        AppLogger.debug(TAG, "getOrFreshIMServerList, appId=" + appId + ", forceFresh=" + forceFresh);

        // Delegates to NetworkServiceLocator and accepts the answer only if it has a non-null,
        // non-empty server list; any other outcome, including an exception, gives null with type
        // 00, and exceptions also go into the oss failure list.
        try {
            final NetworkServiceLocator connectConfigService = NetworkServiceLocator.getInstance();

            // 获取或刷新IM服务器列表
            final IMServerListEntity result = connectConfigService.getOrFreshIMServerList(appId, navigationNodes, region, forceFresh, connectError);

            if (result != null && result.getImServers() != null && !result.getImServers().isEmpty()) {
                AppLogger.debug(TAG, "getOrFreshIMServerList success, servers count=" + result.getImServers().size());
                return result;
            } else {
                AppLogger.error(TAG, "getOrFreshIMServerList failed, empty server list");
                connectError.getErrorCodeBuilder().withInitializationErrorType("00");
                return null;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getOrFreshIMServerList exception, e=" + e);
            connectError.getOssFailure().add(new RaceFailure(TAG, new RuntimeException("getOrFreshIMServerList exception, e=" + e)));
            connectError.getErrorCodeBuilder().withInitializationErrorType("00");
            return null;
        }
    }

    /**
     * ======================
     * Step 3: 竞速（应用层聚合）
     * ======================
     */

    /**
     * IM服务器竞速
     * 
     * 竞速流程(线性流程，状态转移图)：
     * -----> 执行 HTTP 竞速
     *   ├─ 成功 --> 执行 TCP 竞速 (TcpRacer)
     *   │   ├─ 成功 --> 返回结果 (HTTP + TCP 都成功)
     *   │   └─ 失败 --> 当前协议重试(带退避) --> 最大重试(2) --> 重新获取导航配置 & Fallback
     *   └─ 失败 --> 当前协议重试(带退避) --> 最大重试(2) --> 重新获取导航配置 & Fallback
     *
     * 退避策略：
     * - 基础延迟: 50ms (退避因子: 1.5, 最大延迟: 1000ms)
     * - 抖动系数: 0.2 (因子)
     * 
     * @param appId           应用ID
     * @param imServerList    IM服务器列表
     * @param region          区域
     * @param connectError    错误信息
     * @return 竞速结果，如果所有尝试都失败则返回 RaceResult(success=false)
     */
    public final RaceResult raceIMServers(String appId, IMServerListEntity imServerList, String region, ConnectErrorEntity connectError) {
        // Starts the inner layer at attempt 0; retryRaceIMServers decides whether a second attempt
        // follows.
        AppLogger.debug(TAG, "raceIMServers start, appId=" + appId + ", region= " + region);
        return raceIMServersWithRetry(appId, imServerList, region, connectError, 0);
    }

    /**
     * 带重试机制的IM服务器竞速
     * 
     * 内部递归实现，支持指数退避策略
     * 
     * @param appId           应用ID
     * @param imServerList    IM服务器列表
     * @param region          区域
     * @param connectError    错误信息
     * @param retryCount      当前重试次数 (0表示首次)
     * @return 竞速结果，所有尝试都失败时返回 RaceResult(success=false)，重试等待被中断时返回 null
     */
    public final RaceResult raceIMServersWithRetry(String appId,
                                                  IMServerListEntity imServerList,
                                                  String region,
                                                  ConnectErrorEntity connectError,
                                                  int retryCount) {

        AppLogger.debug(TAG, "raceIMServersWithRetry start, attempt=" + (retryCount + 1) + "/" + RACE_MAX_RETRIES + ", appId=" + appId + ", region=" + region);

        // Step 1: 执行HTTP竞速
        AppLogger.debug(TAG, "raceIMServersWithRetry step1: HTTP racing, attempt=" + (retryCount + 1));
        RaceHttpResultEntity httpResult = null;
        // 初始化证书，失败时仍继续构建HTTP地址列表
        try {
            // A certificate setup failure is only logged; the endpoint list below is built either
            // way.
            HttpsManager.getInstance().initRemoteCertificate();
            AppLogger.debug(TAG, "HTTP racing, initRemoteCertificate success");
        } catch (Exception e) {
            AppLogger.error(TAG, "HTTP racing exception, initRemoteCertificate failed, e=" + e);
        }
        // No endpoint is probed here: the HTTP winner is the first active endpoint in
        // getHttpEndpoints order, and every active URL is kept in urlList. With no active
        // endpoint, get(0) throws IndexOutOfBoundsException, the catch records an HTTP failure and
        // httpResult stays null.
        try {
            final RaceHttpResultEntity httpResultFirst = new RaceHttpResultEntity();
            final List<String> urlList = new ArrayList<>();
            for (IMServerListEntity.IMServerEndpoint item : imServerList.getHttpEndpoints()) {
                // Null and inactive entries are skipped, so they never appear in urlList or as the
                // chosen URL.
                if(item != null && item.isActive()){
                    final String ipPort = item.getIp() + ":" + item.getPort();
                    final String httpUrl = IpGeoUtils.toUrl(IpGeoUtils.formatHost(ipPort, false));
                    urlList.add(httpUrl);
                }
            }
            httpResultFirst.setUrl(urlList.get(0));
            httpResultFirst.setUrlList(urlList);
            httpResult = httpResultFirst;
        } catch (Exception e) {
            AppLogger.error(TAG, "HTTP racing exception, e=" + e);
            connectError.getHttpFailure().add(new RaceFailure(TAG, new RuntimeException("HTTP racing exception, attempt=" + (retryCount + 1) + ", e=" + e)));
        }

        // A null result or an empty URL both count as HTTP failure, and TCP racing is not started
        // in that case.
        if (httpResult == null || TextUtils.isEmpty(httpResult.getUrl())) {
            AppLogger.warn(TAG, "raceIMServersWithRetry failed, HTTP racing failed, attempt=" + (retryCount + 1) +
                    ", httpResult=" + (httpResult != null ? httpResult.getUrl() : "null"));
            return retryRaceIMServers("HTTP", httpResult, null, retryCount,
                    RACE_MAX_RETRIES, RACE_BASE_DELAY, RACE_MAX_DELAY,
                    RACE_BACKOFF_FACTOR, RACE_JITTER_FACTOR,
                    appId, imServerList, region, connectError);
        }

        // HTTP成功后执行TCP竞速
        AppLogger.debug(TAG, "raceIMServersWithRetry step2: TCP racing, attempt=" + (retryCount + 1));
        RaceTcpResultEntity tcpResult = null;
        try {
            // A new racer is built on every attempt, and it gets the shared error entity, so its
            // own failures land in the same connectError.
            tcpResult = new TcpRacer(appId, imServerList, connectError).race();
        } catch (Exception e) {
            AppLogger.error(TAG, "TCP racing exception, e=" + e);
            connectError.getTcpFailure().add(new RaceFailure(TAG, new RuntimeException("TCP racing exception, attempt=" + (retryCount + 1) + ", e=" + e)));
        }

        // After a TCP failure the retry starts over from HTTP, so the endpoint list is rebuilt on
        // the next attempt.
        if (tcpResult == null || TextUtils.isEmpty(tcpResult.getUrl())) {
            AppLogger.warn(TAG, "raceIMServersWithRetry failed, TCP racing failed, attempt=" + (retryCount + 1) +
                    ", tcpResult=" + (tcpResult != null ? tcpResult.getUrl() : "null"));
            return retryRaceIMServers("TCP", null, tcpResult, retryCount,
                    RACE_MAX_RETRIES, RACE_BASE_DELAY, RACE_MAX_DELAY,
                    RACE_BACKOFF_FACTOR, RACE_JITTER_FACTOR,
                    appId, imServerList, region, connectError);
        }

        // 两个都成功，返回结果
        AppLogger.debug(TAG, "raceIMServersWithRetry success, attempt=" + (retryCount + 1) +
                ", httpWinner=" + httpResult.getUrl() +
                ", tcpWinner=" + tcpResult.getUrl());
        // The new sub-module code is the first character of the current one followed by the
        // outcome digit: current code "53" with a non-fallback TCP winner gives "5" + "1" = "51";
        // clearInitializationErrorType is then called on the same builder.
        final String codePrefix = getModuleCodePrefix(connectError);
        final String codeSuffix = buildRaceResultCode(tcpResult, imServerList, region, connectError);
        connectError.getErrorCodeBuilder().withInitializationSubModule(codePrefix + codeSuffix).clearInitializationErrorType();
        return new RaceResult(tcpResult, httpResult, true);
    }
    
    /**
     * 构建竞速结果编码
     * 判断是否使用了 Fallback 端点/配置
     */
    public final String buildRaceResultCode(RaceTcpResultEntity tcpResult,
                                            IMServerListEntity imServerList,
                                            String region,
                                            ConnectErrorEntity connectError) {
        // Missing result or URL gives "0"; a URL matching a fallback endpoint gives a region-based
        // digit; otherwise the digit comes from the sub-module prefix.
        if (tcpResult == null || imServerList == null) {
            return "0"; // 失败
        }

        final String tcpUrl = tcpResult.getUrl();
        if (TextUtils.isEmpty(tcpUrl)) {
            return "0"; // 失败
        }

        // 判断是否来自 Fallback 端点
        final boolean isFallback = isFromFallbackEndpoints(tcpUrl, region);
        if (isFallback) {
            // Fallback 成功
            return "CN".equalsIgnoreCase(region) ? "8" : "9";
        }
        final String codePrefix = getModuleCodePrefix(connectError);
        // Among the prefixes, only 6 changes the outcome, to 3; 5, 4 and every other prefix give
        // 1.
        if ("5".equals(codePrefix)) {
            return "1";
        } else if ("6".equals(codePrefix)) {
            return "3";
        } else if ("4".equals(codePrefix)) {
            return "1";
        }

        // 默认
        return "1";
    }
    
    /**
     * 判断 URL 是否来自 Fallback 端点列表
     */
    public final boolean isFromFallbackEndpoints(String url, String region) {
        // Matching is by substring: the URL counts as fallback if it contains any non-empty entry
        // of the region's fallback list, and the first match wins; a missing list or any exception
        // gives false.
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            // 获取当前区域的 Fallback 端点
            final List<String> fallbackEndpoints = NavigationNodeProvider.getInstance().getFallbackEndpoints(region);
            if (fallbackEndpoints == null || fallbackEndpoints.isEmpty()) {
                return false;
            }

            // 检查 URL 是否包含任何 Fallback 端点
            for (String fallback : fallbackEndpoints) {
                if (!TextUtils.isEmpty(fallback) && url.contains(fallback)) {
                    AppLogger.debug(TAG, "isFromFallbackEndpoints, url=" + url + " matches fallback=" + fallback);
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            AppLogger.error(TAG, "isFromFallbackEndpoints failed, url=" + url + ", region=" + region + ", e=" + e);
            return false;
        }
    }

    /**
     * 获取模块代码前缀
     */
    public final String getModuleCodePrefix(ConnectErrorEntity connectError){
        // Only the first character is taken, and only when the code has at least two characters;
        // "53" gives "5", while null, empty or "5" give "0".
        final String codeSubModule = connectError.getErrorCodeBuilder().getSubModuleCode();
        return codeSubModule != null && codeSubModule.length() > 1 ? codeSubModule.substring(0, 1) : "0";
    }

    /**
     * 结果类：包含TCP、HTTP竞速结果和成功标志
     */
    public static class RaceResult {
        /**
         * success is kept apart from the results because failed outcomes still carry a partial
         * result: the HTTP result after an HTTP failure or the TCP result after a TCP failure,
         * with the other side null.
         */
        public final RaceTcpResultEntity tcpResult;
        public final RaceHttpResultEntity httpResult;
        public final boolean success;

        public RaceResult(RaceTcpResultEntity tcpResult, RaceHttpResultEntity httpResult, boolean success) {
            this.tcpResult = tcpResult;
            this.httpResult = httpResult;
            this.success = success;
        }

        public RaceHttpResultEntity getHttpResult() {
            return httpResult;
        }

        public RaceTcpResultEntity getTcpResult() {
            return tcpResult;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    // 竞速重试参数
    private static final int RACE_MAX_RETRIES = 2;
    /**
     * Attempt n waits 50 × 1.5^(n−1) ms, capped at 1000 and then raised by up to 20 % jitter; with
     * two attempts only n = 1 occurs, and the cap would first apply at n = 9, where 50 × 1.5^8 ≈
     * 1281 ms is cut to 1000.
     */
    private static final long RACE_BASE_DELAY = 50; // ms
    private static final long RACE_MAX_DELAY = 1000; // ms
    private static final double RACE_BACKOFF_FACTOR = 1.5;
    private static final double RACE_JITTER_FACTOR = 0.2;

    /**
     * Decides between another inner attempt after a delay and returning a failed RaceResult; the
     * outer layer in executeRacingAndBuildResultWithRetry then chooses whether to refresh.
     */
    public final RaceResult retryRaceIMServers(String raceType, RaceHttpResultEntity httpResult, RaceTcpResultEntity tcpResult, int retryCount, int maxRetries, long baseDelay, long maxDelay, double backoffFactor, double jitterFactor, String appId, IMServerListEntity imServerList, String region, ConnectErrorEntity connectError) {
        // With a maximum of 2, only
        // retryCount 0 retries, so there are two attempts in all and a single sleep. Example:
        // calculateBackoffDelay(1, 50, 1000, 1.5, 0.2) gives 50 ms before jitter and 50 to 59 ms
        // after.
        if(retryCount < maxRetries - 1) {
            long delayMs = calculateBackoffDelay(retryCount + 1,
                    baseDelay, maxDelay, backoffFactor, jitterFactor);
            AppLogger.debug(TAG, "raceIMServersWithRetry retry after " + raceType + " failure, delay=" + delayMs + "ms, attempt=" + (retryCount + 1));
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets code further up see the interruption; the null
                // returned is treated as a failed race by executeRacingAndBuildResultWithRetry.
                Thread.currentThread().interrupt();
                AppLogger.warn(TAG, "raceIMServersWithRetry interrupted, attempt=" + (retryCount + 1));
                return null;
            }
            // Recurses with the same server list; only the outer layer fetches a new one.
            return raceIMServersWithRetry(appId, imServerList, region, connectError, retryCount + 1);
        } else {
            AppLogger.error(TAG, "raceIMServersWithRetry failed, all attempts exhausted after " + raceType + " failure, need to refresh navigation config, errorCode=" + connectError.getErrorCodeBuilder().build());
            // The type is set to 10 for an HTTP failure or 20 for a TCP failure only when
            // getErrorTypeCode currently returns an empty string; any other value set earlier in
            // the request is kept.
            if ("".equals(connectError.getErrorCodeBuilder().getErrorTypeCode())) {
                if ("HTTP".equals(raceType)) {
                    connectError.getErrorCodeBuilder().withInitializationErrorType("10");
                } else {
                    connectError.getErrorCodeBuilder().withInitializationErrorType("20");
                }
            }
            return new RaceResult(tcpResult, httpResult, false);
        }
    }

    /**
     * ======================
     * Step 5: 应用 Reporting URLs
     * ======================
     */

    /**
     * 应用 Logan 和 Record 的上报服务配置
     *
     * @param imServerList IM服务器列表
     */
    public final void applyReportingUrls(IMServerListEntity imServerList) {
        // A missing list, navigation meta or config makes this a no-op.
        if (imServerList == null ||
                imServerList.getNavigationMeta() == null ||
                imServerList.getNavigationMeta().getConfig() == null) {
            return;
        }

        final IMServerListEntity.NavigationConfig config =
                imServerList.getNavigationMeta().getConfig();

        // 应用 Logan URLs
        String loganUrl = null;
        // Only the first entry of each list is used; a null or empty list, or an empty first
        // entry, leaves that setting unchanged.
        if (config.getLoganUrls() != null && !config.getLoganUrls().isEmpty()) {
            loganUrl = config.getLoganUrls().get(0);
        }

        // 应用 Sentry URL
        String sentryUrl = null;
        if (config.getSentryUrls() != null && !config.getSentryUrls().isEmpty()) {
            sentryUrl = config.getSentryUrls().get(0);
        }

        // 只在成功获取配置时更新
        if (!TextUtils.isEmpty(loganUrl)) {
            // Each update is guarded on its own, so a failure applying one URL does not stop the
            // other.
            try {
                LoganConfigurator.updateServerUrl(loganUrl);
                AppLogger.debug(TAG, "Logan URL updated: " + loganUrl);
            } catch (Exception e) {
                AppLogger.warn(TAG, "Failed to update Logan config: " + e.getMessage());
            }
        }

        if (!TextUtils.isEmpty(sentryUrl)) {
            try {
                ErrorReporter.updateDsn(sentryUrl);
                AppLogger.debug(TAG, "Sentry DSN updated: " + sentryUrl);
            } catch (Exception e) {
                AppLogger.warn(TAG, "Failed to update Record config: " + e.getMessage());
            }
        }
    }

    /**
     * ======================
     * 辅助方法
     * ======================
     */

    /**
     * 计算指数退避延迟
     *
     * @param retryCount     当前重试次数（从1开始）
     * @param baseDelay      基础延迟（毫秒）
     * @param maxDelay       最大延迟（毫秒）
     * @param backoffFactor  退避因子
     * @param jitterFactor   抖动系数（0-1之间）
     * @return 计算后的延迟（毫秒）
     */
    public final long calculateBackoffDelay(int retryCount, long baseDelay, long maxDelay,
                                            double backoffFactor, double jitterFactor) {
        // 指数退避计算：baseDelay * (backoffFactor ^ (retryCount - 1))
        double calculatedDelay = baseDelay * Math.pow(backoffFactor, retryCount - 1);

        // 应用最大延迟限制
        long delay = (long) Math.min(calculatedDelay, maxDelay);

        // 应用抖动（随机波动）：delay * (1 + random(0, jitterFactor))
        double jitterMultiplier = 1 + (Math.random() * jitterFactor);
        // Jitter only lengthens the delay, since the multiplier lies in [1, 1 + jitterFactor) and
        // the cast truncates; retryCount 3 gives 50 × 2.25 = 112.5, cast to 112, then 112 to 134
        // ms.
        delay = (long) (delay * jitterMultiplier);

        // The value logged as baseDelay is the uncapped exponential value, not the baseDelay
        // argument.
        AppLogger.debug(TAG, "calculateBackoffDelay, attempt=" + retryCount +
                ", baseDelay=" + calculatedDelay + ", maxDelay=" + maxDelay +
                ", finalDelay=" + delay);

        return delay;
    }

    /**
     * 更新连接配置缓存
     *
     * @param appId         应用ID
     * @param connectConfig 连接配置，为null时移除缓存
     */
    public final synchronized void updateConnectConfigCache(String appId, ConnectConfigEntity connectConfig) {
        // An empty or null appId is ignored, so no key is ever formed from the bare prefix.
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // null removes the entry and anything else replaces it with its Gson JSON form; store
        // errors are logged and swallowed, so a failed write does not fail the connection attempt
        // that triggered it.
        try {
            final String cacheKey = CACHE_KEY_PREFIX + appId;
            if (connectConfig == null) {
                getConnectCacheStore().remove(cacheKey);
                AppLogger.debug(TAG, "updateConnectConfigCache, remove cache, appId=" + appId);
            } else {
                // 以 JSON 形式存入 MMKV
                final String json = GsonUtils.toJson(connectConfig);
                getConnectCacheStore().putString(cacheKey, json);
                AppLogger.debug(TAG, "updateConnectConfigCache, save cache, appId=" + appId);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "updateConnectConfigCache failed, appId=" + appId + ", e=" + e);
        }
    }

    /**
     * 获取连接配置缓存存储 (MMKV)
     *
     * @return MMKV 实例
     */
    public final synchronized MMKV getConnectCacheStore() {
        // The method lock already serializes creation; the lock on MMKV.class also serializes it
        // with any other code that locks that class. mmkvWithID needs MMKV to be initialized in
        // the app beforehand.
        if (kvStore == null) {
            synchronized (MMKV.class) {
                kvStore = MMKV.mmkvWithID(CACHE_OPEN_ID);
            }
        }
        return kvStore;
    }

    /**
     * 检测区域 - 混合方案：IP + 语言
     * IP检测失败自动降级到语言检测
     */
    public final String detectRegion() {
        // 第一步：尝试通过IP检测
        try {
            // The IP check answers only "CN" or null, so other networks always go on to the
            // language check, and "US" is used only when both give nothing.
            final String ipRegion = detectRegionByIp();
            if (ipRegion != null) {
                AppLogger.debug(TAG, "detectRegion by IP: " + ipRegion);
                return ipRegion;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "detectRegion by IP failed, e=" + e);
        }

        // 第二步：IP检测失败，降级到语言检测
        try {
            final String languageRegion = detectRegionByLanguage();
            if (languageRegion != null) {
                AppLogger.debug(TAG, "detectRegion by language: " + languageRegion);
                return languageRegion;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "detectRegion by language failed, e=" + e);
        }

        // 第三步：兜底返回
        AppLogger.debug(TAG, "detectRegion default: US");
        return "US";
    }

    /**
     * 通过IP检测区域
     */
    public final String detectRegionByIp() {
        try {
            // Returns "CN" only when isChinaNetwork() reports true. Any other outcome, including
            // an exception, gives null, so detectRegion falls back to the language.
            if (IpGeoUtils.isChinaNetwork()) {
                return "CN";
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "detectRegion by ip failed, e=" + e);
        }
        return null; // 非中国网络或检测失败返回null，由语言检测决定
    }

    /**
     * 通过语言检测区域
     */
    public final String detectRegionByLanguage() {
        try {
            // Mapping: zh gives CN; en_US gives US; en with GB, AU or CA gives EU; de, fr, es, it
            // and ru give EU; ja, ko, th, vi and id give AP. English with any other country, and
            // every other language, falls through to null, which detectRegion turns into "US".
            final String language = java.util.Locale.getDefault().getLanguage();
            final String country = java.util.Locale.getDefault().getCountry();

            // 中国相关
            if ("zh".equals(language)) {
                return "CN";
            }
            if ("en".equals(language)) {
                if ("US".equals(country)) {
                    return "US";
                }
                if ("GB".equals(country) || "AU".equals(country) || "CA".equals(country)) {
                    return "EU";
                }
            }

            // 欧洲
            if ("de".equals(language) || "fr".equals(language) || "es".equals(language) ||
                    "it".equals(language) || "ru".equals(language)) {
                return "EU";
            }

            // 亚洲太平洋
            if ("ja".equals(language) || "ko".equals(language) || "th".equals(language) ||
                    "vi".equals(language) || "id".equals(language)) {
                return "AP";
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "detectRegionByLanguage failed, e=" + e);
        }

        return null; // 检测失败返回null，让上层继续使用下一级降级
    }

    /**
     * 清除连接缓存 (SDK级别)
     */
    public void clearConnectCache() {
        // Clears every app's stored config and all locator caches, unlike clearConnectCacheForApp,
        // which removes one key and one app's locator cache.
        AppLogger.info(TAG, "clearConnectCache");
        clearConnectConfigCache();
        NetworkServiceLocator.getInstance().clearAllCaches();
    }

    /**
     * 清除指定应用的连接缓存
     *
     * @param appId 应用ID
     */
    public void clearConnectCacheForApp(String appId) {
        AppLogger.info(TAG, "clearConnectCache, appId=" + appId);
        // Goes through updateConnectConfigCache with null, so an empty appId skips the store
        // removal but still reaches clearAppCache.
        updateConnectConfigCache(appId, null);
        NetworkServiceLocator.getInstance().clearAppCache(appId);
    }

    /**
     * 清除连接配置缓存
     */
    public final synchronized void clearConnectConfigCache() {
        try {
            // clearAll removes every key in this store, not only keys with the prefix, and
            // clearMemoryCache then drops the store's in-memory cache.
            getConnectCacheStore().clearAll();
            getConnectCacheStore().clearMemoryCache();
            AppLogger.debug(TAG, "clearConnectConfigCache success");
        } catch (Exception e) {
            AppLogger.error(TAG, "clearConnectConfigCache failed, e=" + e);
        }
    }

    /**
     * ======================
     * 网络质量检测控制
     * ======================
     */

    /**
     * 开始网络质量检测
     *
     * @param imServerList IM服务器列表
     */
    public void startNetworkQualityDetection(IMServerListEntity imServerList) {
        try {
            AppLogger.debug(TAG, ">>> Start NetworkQualityDetector");
            // A new detector built on the application context replaces whatever detector the
            // locator held; any exception while creating or starting it is only logged.
            NetworkServiceLocator.getInstance().setQualityDetector(new NetworkQualityDetectorImpl(Utils.getApp().getApplicationContext()));
            if (NetworkServiceLocator.getInstance().getQualityDetector() != null) {
                NetworkServiceLocator.getInstance().getQualityDetector().startDetection(imServerList);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "startNetworkQualityDetection exception, e=" + e);
        }
    }

    /**
     * 停止网络质量检测
     */
    public void stopNetworkQualityDetection() {
        // Stops the detector and clears its listener before dropping the reference; with no
        // detector set, only the null assignment runs.
        if (NetworkServiceLocator.getInstance().getQualityDetector() != null) {
            NetworkServiceLocator.getInstance().getQualityDetector().stopDetection();
            NetworkServiceLocator.getInstance().getQualityDetector().setDetectionListener(null);
        }
        NetworkServiceLocator.getInstance().setQualityDetector(null);
    }

}
