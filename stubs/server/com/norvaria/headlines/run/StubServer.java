/*
 * Registers one handler per path on a JDK HttpServer, which picks the longest matching context, so
 * the catch-all serveFile answers only paths that no route claims. Each handler rereads its JSON
 * under dataDir() on every request and builds insertion-ordered JSONObjects. Handlers read the
 * query through param and intParam and form bodies through form, and reply through send, which
 * sets the type and body length and closes the stream. Static state outlives a server: start
 * resets only newsClock, the download and search counts keep growing, and published wallpapers
 * stay apart per server by their port key.
 */
package com.norvaria.headlines.run;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        server.createContext("/v0/lockheadlines/news/content", StubServer::newsContent);
        server.createContext("/news/article", StubServer::newsArticle);
        server.createContext("/v1/diylocker/mainscreen/wallpaper", StubServer::wallpapers);
        server.createContext("/v1/diylocker/mainscreen/wallpaper/report", StubServer::wallpaperReport);
        server.createContext("/v1/diylocker/mainscreen/wallpaper/publish", StubServer::wallpaperPublish);
        server.createContext("/v1/diylocker/mainscreen/pattern", StubServer::styles);
        server.createContext("/v0/lockheadlines/configuration", StubServer::configuration);
        server.createContext("/v0/lockheadlines/update", StubServer::update);
        server.createContext("/v1/diylocker/card/hotwords", StubServer::hotWords);
        server.createContext("/analytics/search/hotword", StubServer::searchReport);
        server.createContext("/v1/diylocker/pattern/skins", StubServer::patternSkins);
        server.createContext("/v1/diylocker/pattern/zip/", StubServer::patternZip);
        server.createContext("/v1/forecast", StubServer::forecast);
        server.createContext("/v1/adsdk/config", StubServer::adConfig);
        server.start();
        newsClock = 0;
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
        if (!file.isFile()) {
            // a sized variant (NAME_320x480.jpg, the wallpaper service's thumbnails) is its picture NAME.png
            file = new File(file.getPath().replaceFirst("_\\d+x\\d+\\.jpg$", ".png"));
        }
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
     * lacks, or no campaign, gets the fallback country's list under the fallback's code.
     */
    private static void newsCategories(HttpExchange exchange) throws IOException {
        JSONObject data = JSON.parseObject(new String(
                Files.readAllBytes(new File(dataDir(), "news/categories.json").toPath()), "UTF-8"));
        JSONObject countries = data.getJSONObject("countries");
        String country = param(exchange, "campaign").toLowerCase();
        if (!countries.containsKey(country)) {
            country = data.getString("fallback");
        }
        JSONObject answer = new JSONObject(true);
        answer.put("country", country);
        answer.put("categories", countries.getJSONArray(country));
        System.out.println("stub: news categories " + answer.toJSONString());
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    /**
     * One page of a category's wallpapers from wallpaper/wallpapers.json: items
     * (page-1)*size .. page*size-1, an empty items_data past the end. The image URLs name the host
     * the request came to (Glide loads them without the Volley rewrite), so they reach this server.
     */
    private static void wallpapers(HttpExchange exchange) throws IOException {
        JSONObject data = JSON.parseObject(new String(
                Files.readAllBytes(new File(dataDir(), "wallpaper/wallpapers.json").toPath()), "UTF-8"));
        String category = param(exchange, "category");
        int page = Math.max(1, intParam(exchange, "page", 1));
        int size = Math.max(1, intParam(exchange, "size", 18));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        JSONArray names = data.getJSONObject("categories").getJSONArray(category);
        List<String> fresh = published.get(exchange.getLocalAddress().getPort() + "/" + category);
        if (names != null && fresh != null) {
            names.addAll(0, fresh);
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; names != null && i < Math.min(names.size(), page * size); i++) {
            String name = names.getString(i);
            String path = data.getString("images") + name;
            JSONObject item = new JSONObject(true);
            item.put("url", base + path);
            item.put("image_url", base + path + "?thumb=1");
            item.put("url_prefix", base + path.substring(0, path.lastIndexOf('.')));
            item.put("category", category);
            item.put("report_url", base + "v1/diylocker/mainscreen/wallpaper/report?name=" + name);
            items.add(item);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items_data", items);
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    /**
     * One page of the online main-screen styles of style/styles.json: page (from 0) of size
     * styles, each with its zip (url, five path segments) and preview picture on the host the
     * request came to.
     */
    private static void styles(HttpExchange exchange) throws IOException {
        JSONObject data = JSON.parseObject(new String(
                Files.readAllBytes(new File(dataDir(), "style/styles.json").toPath()), "UTF-8"));
        int page = Math.max(0, intParam(exchange, "page", 0));
        int size = Math.max(1, intParam(exchange, "size", 10));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        JSONArray styles = data.getJSONArray("styles");
        JSONArray items = new JSONArray();
        for (int i = page * size; i < Math.min(styles.size(), (page + 1) * size); i++) {
            JSONObject style = styles.getJSONObject(i);
            JSONObject item = new JSONObject(true);
            item.put("title", style.getString("title"));
            item.put("url", base + data.getString("zips") + style.getString("name") + ".zip");
            item.put("preview", base + data.getString("previews") + style.getString("name") + ".png");
            item.put("free", style.getBooleanValue("free"));
            item.put("sku", style.getString("sku"));
            item.put("type", style.getIntValue("type"));
            item.put("is_show_ad", style.getBooleanValue("is_show_ad"));
            items.add(item);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items_data", items);
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    /**
     * One page of news from news/content.json. Article i of the catalogue was published at
     * published - i*interval (epoch seconds, its created_at). "new" lists every article newest
     * first, "hot" every article by viewed (then newest first), any other category its own
     * articles newest first. op 0 starts at the top; op 2 (more) continues after the cursor
     * (time = the last item's created_at, viewed = its viewed); op 1 (refresh) answers what comes
     * before the cursor (the first item's). Up to size articles; has_more tells whether more
     * follow. After every ad_every articles an ad slot (content_id 1, layout 1) is put in, and on
     * a first page a hot-word slot (content_id 3) after article hotword_at; a slot carries the
     * cursor of the article before it and is never last. Image and article URLs name the host the
     * request came to. The held newest articles are not out yet at the first request for news:
     * article i (i < held) comes out (held - i) * release_every seconds later, so a refresh then
     * finds news newer than the first page.
     */
    private static void newsContent(HttpExchange exchange) throws IOException {
        final JSONObject data = JSON.parseObject(new String(
                Files.readAllBytes(new File(dataDir(), "news/content.json").toPath()), "UTF-8"));
        String category = param(exchange, "category");
        int op = intParam(exchange, "op", 0);
        int size = Math.max(1, intParam(exchange, "size", 10));
        long time = intParam(exchange, "time", 0);
        int viewed = intParam(exchange, "viewed", 0);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        JSONArray articles = data.getJSONArray("articles");
        final long published = data.getLongValue("published");
        final long interval = data.getLongValue("interval");
        if (newsClock == 0) {
            newsClock = System.currentTimeMillis();
        }
        long uptime = (System.currentTimeMillis() - newsClock) / 1000;
        int held = data.getIntValue("held");

        List<JSONObject> ordered = new ArrayList<>();
        for (int i = 0; i < articles.size(); i++) {
            JSONObject article = articles.getJSONObject(i);
            if (i < held && uptime < (held - i) * data.getLongValue("release_every")) {
                continue;
            }
            if ("new".equals(category) || "hot".equals(category) || category.equals(article.getString("category"))) {
                JSONObject item = new JSONObject(true);
                item.put("content_id", 5);
                int images = article.getJSONArray("images").size();
                item.put("layout", images >= 3 ? 3 : images == 1 ? 1 : 0);
                item.put("title", article.getString("title"));
                item.put("desc", article.getString("desc"));
                item.put("url", base + "news/article?id=" + i);
                item.put("source", article.getString("source"));
                item.put("viewed", article.getIntValue("viewed"));
                item.put("created_at", String.valueOf(published - i * interval));
                JSONArray img = new JSONArray();
                for (Object name : article.getJSONArray("images")) {
                    JSONObject one = new JSONObject(true);
                    one.put("url", base + data.getString("images") + name);
                    img.add(one);
                }
                item.put("img", img);
                ordered.add(item);
            }
        }
        final boolean hot = "hot".equals(category);
        Comparator<JSONObject> order = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if (hot && a.getIntValue("viewed") != b.getIntValue("viewed")) {
                    return b.getIntValue("viewed") - a.getIntValue("viewed");
                }
                return Long.compare(b.getLongValue("created_at"), a.getLongValue("created_at"));
            }
        };
        ordered.sort(order);

        // the cursor item's place in the order: before it are newer (or hotter) articles
        JSONObject cursor = new JSONObject();
        cursor.put("viewed", viewed);
        cursor.put("created_at", String.valueOf(time));
        List<JSONObject> candidates = new ArrayList<>();
        for (JSONObject item : ordered) {
            int side = order.compare(item, cursor);
            if (op == 0 || (op == 2 && side > 0) || (op == 1 && side < 0)) {
                candidates.add(item);
            }
        }
        List<JSONObject> page = candidates.subList(0, Math.min(size, candidates.size()));

        int adEvery = data.getIntValue("ad_every");
        int hotWordAt = data.getIntValue("hotword_at");
        JSONArray items = new JSONArray();
        for (int i = 0; i < page.size(); i++) {
            JSONObject article = page.get(i);
            items.add(article);
            boolean last = i == page.size() - 1;
            if (!last && adEvery > 0 && (i + 1) % adEvery == 0) {
                items.add(slot(1, article));
            }
            if (!last && op == 0 && i + 1 == hotWordAt) {
                items.add(slot(3, article));
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items_data", items);
        answer.put("banners", new JSONArray());
        answer.put("has_more", candidates.size() > page.size());
        System.out.println("stub: news " + category + " op " + op + " -> " + page.size() + " articles, has_more "
                + answer.getBooleanValue("has_more"));
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    /** When the news was first asked for (0: not yet); the held articles come out from then on. */
    private static volatile long newsClock;

    /** Lets seconds pass on the news clock, as if the held articles had been waited for. */
    public static void passNewsTime(long seconds) {
        newsClock -= seconds * 1000;
    }

    /** An ad (content_id 1) or hot-word (3) slot with the cursor of the article before it. */
    private static JSONObject slot(int contentId, JSONObject before) {
        JSONObject slot = new JSONObject(true);
        slot.put("content_id", contentId);
        slot.put("layout", 1);
        slot.put("viewed", before.getIntValue("viewed"));
        slot.put("created_at", before.getString("created_at"));
        slot.put("img", new JSONArray());
        return slot;
    }

    /** The page of catalogue article id: its title, source, picture and text. */
    private static void newsArticle(HttpExchange exchange) throws IOException {
        JSONObject data = JSON.parseObject(new String(
                Files.readAllBytes(new File(dataDir(), "news/content.json").toPath()), "UTF-8"));
        JSONArray articles = data.getJSONArray("articles");
        int id = intParam(exchange, "id", -1);
        if (id < 0 || id >= articles.size()) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        JSONObject article = articles.getJSONObject(id);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(article.getString("title"))).append("</title></head><body><h1>")
                .append(escape(article.getString("title"))).append("</h1><p><i>")
                .append(escape(article.getString("source"))).append("</i></p>");
        for (Object name : article.getJSONArray("images")) {
            html.append("<img src=\"/").append(data.getString("images")).append(name).append("\">");
        }
        html.append("<p>").append(escape(article.getString("desc"))).append("</p></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes("UTF-8"));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final Map<String, Integer> wallpaperDownloads = new HashMap<>();

    /** Counts a download of the named wallpaper and answers the count so far. */
    private static void wallpaperReport(HttpExchange exchange) throws IOException {
        String name = param(exchange, "name");
        int count;
        synchronized (wallpaperDownloads) {
            count = wallpaperDownloads.getOrDefault(name, 0) + 1;
            wallpaperDownloads.put(name, count);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("name", name);
        answer.put("downloads", count);
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    /** Wallpapers published while a server runs, newest first, by its port and the category. */
    private static final Map<String, List<String>> published = new HashMap<>();

    /**
     * Publishes a picture of wallpaper/wallpapers.json's images (name) as the newest wallpaper of
     * category on this server: from then on it heads that category's pages. Another name gets 404.
     */
    private static void wallpaperPublish(HttpExchange exchange) throws IOException {
        JSONObject data = readJson("wallpaper/wallpapers.json");
        String name = param(exchange, "name");
        String category = param(exchange, "category");
        if (name.contains("/") || !new File(dataDir(), data.getString("images") + name).isFile()
                || !data.getJSONObject("categories").containsKey(category)) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        synchronized (published) {
            published.computeIfAbsent(exchange.getLocalAddress().getPort() + "/" + category, k -> new ArrayList<>()).add(0, name);
        }
        send(exchange, 200, "application/json", JSON.toJSONString(published.get(
                exchange.getLocalAddress().getPort() + "/" + category)).getBytes("UTF-8"));
    }

    /**
     * The remote configuration (ConfigUpdater) for the requesting version and campaign, from
     * config/configuration.json and update/update.json: the search template carries the campaign
     * (no campaign: the fallback one), news shows only in the news campaigns, and the update part
     * names the latest version and its APK only when version_code is older than it.
     */
    private static void configuration(HttpExchange exchange) throws IOException {
        JSONObject data = readJson("config/configuration.json");
        JSONObject latest = readJson("update/update.json");
        int version = intParam(exchange, "version_code", 0);
        String campaign = param(exchange, "campaign").toLowerCase();
        if (campaign.isEmpty()) {
            campaign = data.getString("fallback_campaign");
        }
        boolean older = version < latest.getIntValue("version_code");
        JSONObject answer = new JSONObject(true);
        answer.put("headlines_promote", data.getJSONObject("promote"));
        answer.put("headlines_search_url", data.getString("search_url").replace("{campaign}", campaign));
        answer.put("latest_apk_download_url", older ? hostUrl(exchange) + latest.getString("apk") : "");
        JSONObject update = new JSONObject(true);
        update.put("version_code", older ? latest.getIntValue("version_code") : version);
        update.put("update_apk", latest.getIntValue("update_apk"));
        update.put("push", older);
        update.put("content_text", older ? latest.getString("content_text") : "");
        update.put("update_link", latest.getString("package"));
        update.put("update_time", data.getIntValue("update_time"));
        update.put("update_notice", data.getIntValue("update_notice"));
        answer.put("headlines_update", update);
        JSONObject applock = new JSONObject(true);
        applock.put("version_number", latest.getIntValue("version_code"));
        applock.put("applock_show", false);
        answer.put("applock_ad", applock);
        JSONObject first = new JSONObject(true);
        first.put("news_show", data.getJSONArray("news_campaigns").contains(campaign));
        first.put("search_mode", true);
        answer.put("headlines_first", first);
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    /**
     * The update check (LockerUtils.checkUpdate): the latest version of update/update.json with
     * the URL of its APK (a file under stubs/data served here) when version_code is older than
     * it; otherwise just the requesting version_code, which tells the app it is current.
     */
    private static void update(HttpExchange exchange) throws IOException {
        JSONObject latest = readJson("update/update.json");
        int version = intParam(exchange, "version_code", 0);
        JSONObject answer = new JSONObject(true);
        if (version < latest.getIntValue("version_code")) {
            answer.put("version_code", latest.getIntValue("version_code"));
            answer.put("version_name", latest.getString("version_name"));
            answer.put("content_text", latest.getString("content_text"));
            answer.put("update_apk", latest.getIntValue("update_apk"));
            answer.put("update_link", latest.getString("package"));
            answer.put("latest_apk_download_url", hostUrl(exchange) + latest.getString("apk"));
        } else {
            answer.put("version_code", version);
        }
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    private static JSONObject readJson(String path) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(new File(dataDir(), path).toPath()), "UTF-8"));
    }

    /** This server as the request reached it, with a trailing slash. */
    private static String hostUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
    }

    /**
     * One page of the campaign country's hot words from search/hotwords.json: items
     * (page-1)*size .. page*size-1 as items_data, with the country's card_title. A country the file
     * lacks gets the fallback country's words. Image names become URLs on the host the request came
     * to (Glide loads them without the Volley rewrite).
     */
    private static void hotWords(HttpExchange exchange) throws IOException {
        JSONObject data = JSON.parseObject(new String(
                Files.readAllBytes(new File(dataDir(), "search/hotwords.json").toPath()), "UTF-8"));
        JSONObject countries = data.getJSONObject("countries");
        String country = param(exchange, "campaign").toLowerCase();
        JSONObject card = countries.containsKey(country)
                ? countries.getJSONObject(country) : countries.getJSONObject(data.getString("fallback"));
        int page = Math.max(1, intParam(exchange, "page", 1));
        int size = Math.max(1, intParam(exchange, "size", 50));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        JSONArray words = card.getJSONArray("items");
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(words.size(), page * size); i++) {
            JSONObject word = new JSONObject(true);
            word.putAll(words.getJSONObject(i));
            if (!word.getString("img").isEmpty()) {
                word.put("img", base + data.getString("images") + word.getString("img"));
            }
            items.add(word);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("card_title", card.getString("card_title"));
        answer.put("items_data", items);
        send(exchange, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes("UTF-8"));
    }

    private static final Map<String, Integer> searches = new HashMap<>();

    /**
     * A search the app reports (POST form: title, keyword, image, product). Counts the searches of
     * the keyword per product and answers the count so far; a request without a keyword is refused.
     */
    private static void searchReport(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String keyword = form.getOrDefault("keyword", "");
        if (!"POST".equals(exchange.getRequestMethod()) || keyword.isEmpty()) {
            send(exchange, 400, "text/plain", "keyword required".getBytes("UTF-8"));
            return;
        }
        String product = form.getOrDefault("product", "");
        int count;
        synchronized (searches) {
            count = searches.getOrDefault(product + "\n" + keyword, 0) + 1;
            searches.put(product + "\n" + keyword, count);
        }
        System.out.println("stub: search report " + product + " \"" + keyword + "\" (" + count + ")");
        JSONObject answer = new JSONObject(true);
        answer.put("product", product);
        answer.put("keyword", keyword);
        answer.put("title", form.getOrDefault("title", ""));
        answer.put("searches", count);
        send(exchange, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes("UTF-8"));
    }

    /** How many searches of the keyword the app has reported for the product so far (for tests). */
    public static int searchCount(String product, String keyword) {
        synchronized (searches) {
            return searches.getOrDefault(product + "\n" + keyword, 0);
        }
    }

    /**
     * One page of the online pattern skins of pattern/patterns.json (the manager asks for page 1):
     * items (page-1)*size .., each naming the zip of its skin folder (pattern/skins/NAME) on
     * patternZip, on the host the request came to.
     */
    private static void patternSkins(HttpExchange exchange) throws IOException {
        JSONArray skins = readJson("pattern/patterns.json").getJSONArray("skins");
        int page = Math.max(0, intParam(exchange, "page", 1) - 1);
        int size = Math.max(1, intParam(exchange, "size", 10));
        JSONArray items = new JSONArray();
        for (int i = page * size; i < Math.min(skins.size(), (page + 1) * size); i++) {
            JSONObject item = new JSONObject(true);
            item.put("title", skins.getJSONObject(i).getString("title"));
            item.put("url", hostUrl(exchange) + "v1/diylocker/pattern/zip/" + skins.getJSONObject(i).getString("name") + ".zip");
            items.add(item);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("items_data", items);
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    /** The pictures of skin folder pattern/skins/NAME as the zip NAME.zip; 404 for another name. */
    private static void patternZip(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.zip$", "");
        File dir = new File(dataDir(), "pattern/skins/" + name);
        File[] pictures = dir.listFiles();
        if (name.isEmpty() || name.contains("..") || pictures == null) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            for (File picture : pictures) {
                out.putNextEntry(new java.util.zip.ZipEntry(picture.getName()));
                out.write(Files.readAllBytes(picture.toPath()));
                out.closeEntry();
            }
        }
        send(exchange, 200, "application/zip", zip.toByteArray());
    }

    /** The fields of a form-encoded request body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        InputStream in = exchange.getRequestBody();
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** An integer query parameter, or fallback when it is absent or not a number. */
    static int intParam(HttpExchange exchange, String name, int fallback) throws IOException {
        try {
            return Integer.parseInt(param(exchange, name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The current weather of the city whose woeid is asked for, from weather/cities.json, in the
     * Yahoo answer shape the weather beans read (query.results.channel.item.condition). The file
     * keeps temperatures in Fahrenheit; u=c converts them. A woeid the file lacks gets 404.
     */
    private static void forecast(HttpExchange exchange) throws IOException {
        JSONObject city = readJson("weather/cities.json").getJSONObject("cities")
                .getJSONObject(param(exchange, "woeid"));
        if (city == null) {
            send(exchange, 404, "application/json", "{}".getBytes("UTF-8"));
            return;
        }
        boolean celsius = "c".equalsIgnoreCase(param(exchange, "u"));
        int temp = city.getIntValue("temp");
        if (celsius) {
            temp = Math.round((temp - 32) * 5f / 9f);
        }
        JSONObject condition = new JSONObject(true);
        condition.put("code", city.getString("code"));
        condition.put("temp", String.valueOf(temp));
        condition.put("text", city.getString("text"));
        JSONObject item = new JSONObject(true);
        item.put("title", "Conditions for " + city.getString("city") + ", " + city.getString("country"));
        item.put("condition", condition);
        JSONObject location = new JSONObject(true);
        location.put("city", city.getString("city"));
        location.put("country", city.getString("country"));
        JSONObject units = new JSONObject(true);
        units.put("temperature", celsius ? "C" : "F");
        JSONObject channel = new JSONObject(true);
        channel.put("location", location);
        channel.put("units", units);
        channel.put("item", item);
        JSONObject results = new JSONObject(true);
        results.put("channel", channel);
        JSONObject query = new JSONObject(true);
        query.put("count", 1);
        query.put("results", results);
        JSONObject answer = new JSONObject(true);
        answer.put("query", query);
        send(exchange, 200, "application/json", answer.toJSONString().getBytes("UTF-8"));
    }

    /**
     * The ad networks of a placement (ads/config.json), each given the asked placement under its
     * platform as its own placement id; a placement listed under no_fill gets no network. A request
     * without app key or placement is refused.
     */
    private static void adConfig(HttpExchange exchange) throws IOException {
        String appKey = param(exchange, "app_key");
        String placement = param(exchange, "placement_id");
        if (appKey.isEmpty() || placement.isEmpty()) {
            send(exchange, 400, "application/json", "{}".getBytes("UTF-8"));
            return;
        }
        JSONObject data = readJson("ads/config.json");
        JSONArray ads = new JSONArray();
        if (!data.getJSONArray("no_fill").contains(placement)) {
            for (Object entry : data.getJSONArray("ads")) {
                JSONObject ad = new JSONObject(true);
                ad.putAll((JSONObject) entry);
                JSONObject id = new JSONObject(true);
                id.put("placement_id", ad.getString("platform") + "_" + placement);
                ad.put("placement_id", id);
                ads.add(ad);
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("redirect_timeout", data.getLongValue("redirect_timeout"));
        answer.put("ads", ads);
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
