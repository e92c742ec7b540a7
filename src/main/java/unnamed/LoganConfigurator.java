/*
 * Keeps one process-wide log upload URL, which a setter replaces and a getter reads.
 */
package unnamed;

/**
 * 日志上传地址，供应用的日志上传器读取
 */
public class LoganConfigurator {

    /**
     * Volatile, so other threads see the latest URL; it stays null until first set.
     */
    private static volatile String serverUrl;

    public static void updateServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }
}
