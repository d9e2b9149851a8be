package com.norvaria.headlines.run;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stands in for the app's own servers (news, configuration, hot words, wallpapers, online
 * styles, weather, ad configuration, update): a small HTTP server on 127.0.0.1 with a free port.
 * The app reaches it through the headlines.server setting (RequestQueueHolder rewrites scheme,
 * host and port of each URL). Each area adds its routes; any other path is served as a file from
 * stubs/data, so image and file URLs in the answers point at the server itself.
 */
public final class StubServer {
    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    public static StubServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", StubServer::serveFile);
        server.createContext("/v0/lockheadlines/news/category", StubServer::newsCategories);
        server.start();
        return new StubServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static File dataDir() {
        File here = new File("stubs/data");
        return here.isDirectory() ? here : new File(System.getProperty("stub.data", "stubs/data"));
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(dataDir(), exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(dataDir().getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        String type = file.getName().endsWith(".png") ? "image/png"
                : file.getName().endsWith(".json") ? "application/json" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /**
     * News categories for the campaign country, from news/categories.json. A country the file
     * lacks gets the fallback country's list under its own code; no campaign gets the fallback.
     */
    private static void newsCategories(HttpExchange exchange) throws IOException {
        JSONObject data = JSON.parseObject(new String(
                Files.readAllBytes(new File(dataDir(), "news/categories.json").toPath()), "UTF-8"));
        JSONObject countries = data.getJSONObject("countries");
        String country = param(exchange, "campaign").toLowerCase();
        if (country.isEmpty()) {
            country = data.getString("fallback");
        }
        JSONObject answer = new JSONObject(true);
        answer.put("country", country);
        answer.put("categories", countries.containsKey(country)
                ? countries.getJSONArray(country) : countries.getJSONArray(data.getString("fallback")));
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    /** A query parameter of the request, or "" when it is absent. */
    static String param(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
