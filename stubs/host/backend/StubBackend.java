package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend at backend.example and for the IP-lookup service at ip-api.com,
 * neither of which can be had here: one local HTTP server that the app reaches through the JVM's
 * proxy setting (http.proxyHost / http.proxyPort), serving the data of backend.json beside it.
 * It serves the settings, hands out the servers and ad servers in turn, records each log it
 * receives, answers the reachability check, and answers the IP lookup for the caller's address
 * from a table. Any other request gets 404.
 */
public class StubBackend {

    public final JSONObject data;
    /** Each request received, as "METHOD host/path?query body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> handedOut = new HashMap<>();
    private HttpServer server;

    public StubBackend() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/backend/backend.json")), StandardCharsets.UTF_8));
    }

    /**
     * Serves on a free port of this machine and points the JVM's HTTP proxy at it.
     */
    public StubBackend start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String host = exchange.getRequestURI().getHost();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + host + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
        String reply;
        try {
            reply = answer(method, host, path, exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (JSONException e) {
            reply = null;
        }
        byte[] bytes = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized String answer(String method, String host, String path, String caller) throws JSONException {
        boolean get = method.equals("GET");
        if ("backend.example".equals(host)) {
            if (get && path.startsWith("/api/AppSetting/")) {
                return new JSONObject().put("appSetting", data.get("appSetting")).toString();
            } else if (get && path.equals("/api/Server")) {
                return next("servers").toString();
            } else if (get && path.equals("/api/AdServer")) {
                return next("adServers").toString();
            } else if (method.equals("POST") && (path.equals("/api/ServerLog") || path.equals("/api/AdServerLog"))) {
                return new JSONObject().put("status", "ok").toString();
            } else if (get && path.equals("/api/Check")) {
                return new JSONObject().put("status", "ok").toString();
            }
        } else if ("ip-api.com".equals(host) && get && path.equals("/json/")) {
            JSONObject table = data.getJSONObject("ipLookup");
            if (table.has(caller)) {
                return table.getJSONObject(caller).toString();
            }
            return new JSONObject().put("status", "fail").put("message", "private range").put("query", caller).toString();
        }
        return null;
    }

    private JSONObject next(String list) throws JSONException {
        JSONArray servers = data.getJSONArray(list);
        int index = handedOut.getOrDefault(list, 0);
        handedOut.put(list, index + 1);
        return servers.getJSONObject(index % servers.length());
    }
}
