package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Loopback stand-in for the servers the library talks to, for tests and the example: the DoH JSON
 * services (A and TXT answers from a zone the caller fills), the navigation nodes (a document per app
 * id, counting requests), IM servers (listening TCP sockets), the geo-IP service (a country per client
 * address), the certificate URL (certificate.pem beside this file) and Sentry's envelope intake
 * (keeping what it receives). pointSettingsHere() points the library's settings at it.
 */
public class LoopbackServer implements Closeable {

    public static final String NAVIGATION_DOMAIN = "navigation.test";

    /** "name type" to answers, e.g. "navigation.test A" to 127.0.0.1. */
    public final Map<String, List<String>> zone = new ConcurrentHashMap<>();
    /** app id to its navigation document. */
    public final Map<String, String> navigation = new ConcurrentHashMap<>();
    /** client address to its country code. */
    public final Map<String, String> countries = new ConcurrentHashMap<>();
    /** "dns" or "navigation:appId" to the number of requests. */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    public final List<String> envelopes = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final List<ServerSocket> imServers = new ArrayList<>();

    public LoopbackServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/dns", exchange -> {
            final String name = query(exchange, "name");
            final String type = query(exchange, "type");
            count("dns");
            final StringBuilder answers = new StringBuilder();
            for (String data : zone.getOrDefault(name + " " + type, Collections.emptyList())) {
                answers.append(answers.length() == 0 ? "" : ",").append("{\"name\":\"").append(name)
                        .append("\",\"type\":").append("TXT".equals(type) ? 16 : 1)
                        .append(",\"data\":\"").append("TXT".equals(type) ? "\\\"" + data + "\\\"" : data).append("\"}");
            }
            respond(exchange, 200, "{\"Status\":0,\"Answer\":[" + answers + "]}");
        });
        http.createContext("/navigation", exchange -> {
            final String appId = query(exchange, "appId");
            count("navigation:" + appId);
            final String document = navigation.get(appId);
            respond(exchange, document == null ? 404 : 200, document == null ? "" : document);
        });
        http.createContext("/geo", exchange -> {
            final String country = countries.get(exchange.getRemoteAddress().getAddress().getHostAddress());
            respond(exchange, country == null ? 404 : 200, country == null ? "" : country + "\n");
        });
        http.createContext("/certificate.pem", exchange ->
                respond(exchange, 200, new String(Files.readAllBytes(Paths.get("stubs/loopback/certificate.pem")), StandardCharsets.UTF_8)));
        http.createContext("/api/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            envelopes.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            respond(exchange, 200, "{}");
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public String sentryDsn() {
        return "http://key@127.0.0.1:" + port() + "/1";
    }

    /** Points the DoH services, geo-IP, navigation and certificate settings of every region here. */
    public void pointSettingsHere() {
        for (String service : new String[]{"ali", "tenc", "cf"}) {
            System.setProperty("dns." + service, url("/dns"));
        }
        for (String region : new String[]{"CN", "US", "EU", "AP"}) {
            System.setProperty("navigation.domain." + region, NAVIGATION_DOMAIN);
        }
        System.setProperty("geo.url", url("/geo"));
        System.setProperty("navigation.port", String.valueOf(port()));
        System.setProperty("navigation.path", "/navigation");
        System.setProperty("https.certificate.url", url("/certificate.pem"));
    }

    /** Answers the navigation domain's A record with 127.0.0.1 and its TXT record with this server. */
    public void answerNavigationDomain() {
        zone.put(NAVIGATION_DOMAIN + " A", List.of("127.0.0.1"));
        zone.put(NAVIGATION_DOMAIN + " TXT", List.of("127.0.0.1:" + port()));
    }

    /** A navigation document whose reporting URLs are this server's Logan path and Sentry DSN. */
    public String navigationDocument(String imServers, String httpEndpoints) {
        return "{\"imServers\":[" + imServers + "],\"httpEndpoints\":[" + httpEndpoints + "],"
                + "\"navigationMeta\":{\"config\":{\"loganUrls\":[\"" + url("/logan") + "\"],"
                + "\"sentryUrls\":[\"" + sentryDsn() + "\"]}}}";
    }

    public static String endpoint(int port, boolean active) {
        return "{\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"active\":" + active + "}";
    }

    /** Starts an IM server that accepts and closes connections; returns its port. */
    public synchronized int startImServer() throws IOException {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        imServers.add(server);
        final Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket ignored = server.accept()) {
                    // accepted
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public int hits(String key) {
        final AtomicInteger count = hits.get(key);
        return count == null ? 0 : count.get();
    }

    @Override
    public synchronized void close() throws IOException {
        http.stop(0);
        for (ServerSocket server : imServers) {
            server.close();
        }
    }

    private void count(String key) {
        hits.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }

    private static String query(HttpExchange exchange, String name) {
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
