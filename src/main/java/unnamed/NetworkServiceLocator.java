/*
 * Static settings and HTTP access, plus a per-app cache of IM server lists and a shared quality
 * detector slot. Other classes call getSetting for every timeout, URL and port; httpGet performs
 * the GET behind the DoH, navigation, geo and certificate fetches; getOrFreshIMServerList walks
 * navigation nodes until one returns servers and caches that list by appId.
 */
package unnamed;

import com.blankj.utilcode.util.GsonUtils;
import com.ioik.network.entity.ConnectErrorEntity;
import com.ioik.network.entity.IMServerListEntity;
import com.ioik.network.entity.NavigationNodeEntity;
import com.ioik.network.quality.NetworkQualityDetector;
import com.ioik.network.race.base.RaceFailure;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络服务定位器：IM服务器列表(按 appId 缓存)、网络质量检测器及配置项
 * 配置项来自 network.properties，同名 Java 系统属性优先
 */
public class NetworkServiceLocator {

    private static final String TAG = "NetWork->NetworkServiceLocator";
    private static final NetworkServiceLocator INSTANCE = new NetworkServiceLocator();
    private static final Properties SETTINGS = new Properties();

    static {
        // If the resource is missing, load receives a null stream and throws; the error is logged
        // and only system properties supply values.
        try (InputStream in = NetworkServiceLocator.class.getResourceAsStream("/network.properties")) {
            SETTINGS.load(in);
        } catch (Exception e) {
            AppLogger.error(TAG, "load network.properties failed, e=" + e);
        }
    }

    // Filled by the five DNS threads at once.
    private final Map<String, IMServerListEntity> imServerListCache = new ConcurrentHashMap<>();
    private volatile NetworkQualityDetector qualityDetector;

    public static NetworkServiceLocator getInstance() {
        return INSTANCE;
    }

    public static String getSetting(String key) {
        // A system property with the same key wins; with neither present the result is null, which
        // getIntSetting turns into a NumberFormatException.
        return System.getProperty(key, SETTINGS.getProperty(key));
    }

    public static int getIntSetting(String key) {
        return Integer.parseInt(getSetting(key));
    }

    /**
     * GET 请求，返回响应体；非 2xx 抛出 IOException
     */
    public static String httpGet(String url, String accept) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(getIntSetting("http.timeout.ms"));
            connection.setReadTimeout(getIntSetting("http.timeout.ms"));
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Integer division groups statuses by hundreds: 200 and 204 pass, while 304 or 404
            // throw. Connection failures surface from getResponseCode itself as IOException.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after success and after any exception above.
            connection.disconnect();
        }
    }

    /**
     * 返回缓存的IM服务器列表，forceFresh 或无缓存时依次请求导航节点
     */
    public IMServerListEntity getOrFreshIMServerList(String appId, List<NavigationNodeEntity> navigationNodes,
                                                     String region, boolean forceFresh, ConnectErrorEntity connectError) {
        // forceFresh only skips the read; a fresh fetch still overwrites the cache entry. A null
        // appId makes the map lookup throw.
        final IMServerListEntity cached = forceFresh ? null : imServerListCache.get(appId);
        if (cached != null) {
            return cached;
        }
        for (NavigationNodeEntity node : navigationNodes) {
            try {
                final String url = IpGeoUtils.toUrl(IpGeoUtils.formatHost(node.getHost() + ":" + node.getPort(), false))
                        + getSetting("navigation.path") + "?appId=" + URLEncoder.encode(appId, "UTF-8") + "&region=" + region;
                final IMServerListEntity imServerList = GsonUtils.fromJson(httpGet(url, null), IMServerListEntity.class);
                // A reply without servers counts as a failure for this node and the loop moves on,
                // so a later node can still supply the list.
                if (imServerList != null && imServerList.getImServers() != null && !imServerList.getImServers().isEmpty()) {
                    imServerListCache.put(appId, imServerList);
                    return imServerList;
                }
                connectError.getOssFailure().add(new RaceFailure(TAG, new IOException("no IM servers from " + url)));
            } catch (Exception e) {
                AppLogger.warn(TAG, "getOrFreshIMServerList failed, node=" + node.getHost() + ":" + node.getPort() + ", e=" + e);
                connectError.getOssFailure().add(new RaceFailure(TAG, e));
            }
        }
        // Reached when navigationNodes is empty or every node failed; the failures are then in
        // connectError's oss list.
        return null;
    }

    public void clearAppCache(String appId) {
        imServerListCache.remove(appId);
    }

    public void clearAllCaches() {
        imServerListCache.clear();
    }

    public NetworkQualityDetector getQualityDetector() {
        return qualityDetector;
    }

    public void setQualityDetector(NetworkQualityDetector qualityDetector) {
        this.qualityDetector = qualityDetector;
    }
}
