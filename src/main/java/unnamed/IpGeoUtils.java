/*
 * Static helpers for the caller's country lookup and for turning host:port strings into bracketed
 * hosts and URLs.
 */
package unnamed;

/**
 * IP 地理位置及地址格式工具
 */
public class IpGeoUtils {

    /**
     * 设置 geo.url 返回调用方的国家代码，CN 为中国网络
     */
    public static boolean isChinaNetwork() throws Exception {
        return "CN".equalsIgnoreCase(NetworkServiceLocator.httpGet(NetworkServiceLocator.getSetting("geo.url"), null).trim());
    }

    /**
     * IPv6 地址加方括号；stripPort 为 true 时去掉端口
     */
    public static String formatHost(String hostPort, boolean stripPort) {
        // Splits at the last colon so IPv6 works: "::1:8080" gives host "::1", bracketed to
        // "[::1]", then ":8080" is appended back; the input must contain a colon.
        final int colon = hostPort.lastIndexOf(':');
        String host = hostPort.substring(0, colon);
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return stripPort ? host : host + hostPort.substring(colon);
    }

    public static String toUrl(String host) {
        return "http://" + host;
    }
}
