/*
 * Turns a region's navigation domain into a list of host:port nodes. dnsType picks the resolver:
 * "default" uses InetAddress, and any other value names a DoH service and record kind, whose JSON
 * answers are filtered by record type and parsed into nodes. Fallback endpoints come separately
 * from settings.
 */
package unnamed;

import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ioik.network.entity.ConnectErrorEntity;
import com.ioik.network.entity.NavigationNodeEntity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 导航节点解析：域名为设置 navigation.domain.<region>
 * dns_<服务>_4a / dns_<服务>_txt 查询设置 dns.<服务> 的 DoH JSON 接口，default 使用系统解析
 */
public class NavigationNodeProvider {

    private static final NavigationNodeProvider INSTANCE = new NavigationNodeProvider();
    private static final int TYPE_A = 1;
    private static final int TYPE_TXT = 16;

    public static NavigationNodeProvider getInstance() {
        return INSTANCE;
    }

    /**
     * 解析失败时抛出异常，由调用方记录
     */
    public List<NavigationNodeEntity> getNavigationNodes(String dnsType, String region, ConnectErrorEntity connectError) throws Exception {
        final String domain = NetworkServiceLocator.getSetting("navigation.domain." + region);
        final int port = NetworkServiceLocator.getIntSetting("navigation.port");
        final List<NavigationNodeEntity> nodes = new ArrayList<>();
        // The system lookup gives every address of the domain, each paired with the shared
        // navigation.port; an unknown name throws UnknownHostException.
        if ("default".equals(dnsType)) {
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                nodes.add(new NavigationNodeEntity(address.getHostAddress(), port));
            }
            return nodes;
        }

        // Expects three underscore-separated parts: "dns_ali_4a" gives service "ali" and, because
        // the third part is not "txt", an A query to the dns.ali URL.
        final String[] parts = dnsType.split("_");
        final boolean txt = "txt".equals(parts[2]);
        final String url = NetworkServiceLocator.getSetting("dns." + parts[1]) + "?name=" + domain + "&type=" + (txt ? "TXT" : "A");
        final JsonObject response = GsonUtils.fromJson(NetworkServiceLocator.httpGet(url, "application/dns-json"), JsonObject.class);
        for (JsonElement element : response.getAsJsonArray("Answer")) {
            final JsonObject answer = element.getAsJsonObject();
            // Answers of any other record type are skipped; if none match, the list comes back
            // empty rather than throwing.
            if (answer.get("type").getAsInt() != (txt ? TYPE_TXT : TYPE_A)) {
                continue;
            }
            final String data = answer.get("data").getAsString();
            if (!txt) {
                nodes.add(new NavigationNodeEntity(data, port));
                continue;
            }
            // TXT: 每个 host:port 为一个节点
            for (String hostPort : data.replace('"', ' ').trim().split("[\\s,]+")) {
                final int colon = hostPort.lastIndexOf(':');
                nodes.add(new NavigationNodeEntity(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))));
            }
        }
        return nodes;
    }

    /**
     * 设置 fallback.endpoints.<region> 中逗号分隔的端点
     */
    public List<String> getFallbackEndpoints(String region) {
        final String endpoints = NetworkServiceLocator.getSetting("fallback.endpoints." + region);
        // Spaces around commas are dropped, so "a:1, b:2" gives ["a:1", "b:2"]; the non-empty
        // result is a fixed-size Arrays.asList view.
        return TextUtils.isEmpty(endpoints) ? new ArrayList<>() : Arrays.asList(endpoints.split("\\s*,\\s*"));
    }
}
