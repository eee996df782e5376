package com.garlalix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stands in for the app's content server: user settings, templates, ads, status, JSON content,
 * search, favourites, workspace login, analytics and static files, all computed from a data folder
 * (layout and start command: README.md, "Stand-in server"); started on another port, the app's push server.
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_DATA = "stubs/server/data";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] TEMPLATE_TYPES = {"categories", "articles", "article", "sections", "toolbars", "favorites", "search"};

    private final HttpServer mServer;
    private final File mData;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Set<String>> mFavourites = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Map<String, String>> mPushRegistrations = Collections.synchronizedMap(new HashMap<>());
    private volatile String mStopAfter;

    private StubServer(int port, File data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        start(port, data);
        System.out.println("Serving " + data.getAbsolutePath() + " at http://127.0.0.1:" + port + "/");
    }

    /** For tests: serves a fresh copy of the default data folder, so edits never touch the repository. */
    public static StubServer start(int port) throws IOException {
        Path copy = Files.createTempDirectory("stubserver");
        Path source = new File(DEFAULT_DATA).toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, copy.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return start(port, copy.toFile());
    }

    public static StubServer start(int port, File data) throws IOException {
        return new StubServer(port, data);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Every request so far, as "METHOD /path?query", with " <body>" appended when one was sent. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** The push registrations accepted so far: registration id to its form (regId, netId, device). */
    public Map<String, Map<String, String>> pushRegistrations() {
        synchronized (mPushRegistrations) {
            return new HashMap<>(mPushRegistrations);
        }
    }

    /**
     * Adds an article to a category (or replaces the one with the same id) and moves the category
     * file's time on, so the status request reports the category as updated.
     */
    public void putArticle(String netId, String catId, String id, String title, String html) throws IOException {
        File file = new File(mData, netId + "/categories/" + catId + ".json");
        JsonObject cat = read(file).getAsJsonObject();
        JsonArray articles = cat.getAsJsonArray("articles");
        JsonObject article = new JsonObject();
        article.addProperty("id", id);
        article.addProperty("title", title);
        article.addProperty("image", "img/gray.png");
        article.addProperty("description", html);
        int at = articles.size();
        for (int i = 0; i < articles.size(); i++) {
            if (id.equals(articles.get(i).getAsJsonObject().get("id").getAsString())) {
                at = i;
            }
        }
        if (at < articles.size()) {
            articles.set(at, article);
        } else {
            articles.add(article);
        }
        update(file, GSON.toJson(cat));
    }

    /** Sets one user setting to a JSON value and moves the settings file's time on, as an update. */
    public void putSetting(String netId, String name, String json) throws IOException {
        File file = new File(mData, netId + "/settings.json");
        JsonObject settings = read(file).getAsJsonObject();
        settings.add(name, JsonParser.parseString(json));
        update(file, GSON.toJson(settings));
    }

    /** Replaces a template (templates/<type>/<name>.html) and moves its time on, as a templates update. */
    public void putTemplate(String netId, String type, String name, String html) throws IOException {
        File file = new File(mData, netId + "/templates/" + type + "/" + name + ".html");
        update(file, html);
    }

    /** Writes the file and moves its time on, so the status request reports it as updated. */
    private static void update(File file, String text) throws IOException {
        long before = file.lastModified();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(Math.max(System.currentTimeMillis(), before + 1000));
    }

    /** The server stops (later connections are refused) once it has answered a request whose path starts so. */
    public void stopAfter(String pathPrefix) {
        mStopAfter = pathPrefix;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        mRequests.add(ex.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body));
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + mServer.getAddress().getPort()) + "/";
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        String net = p.length > 3 && p[1].equals("search") ? p[2] : p.length > 1 ? p[1] : "";
        try {
            Object answer = answer(p, new File(mData, net), query, body);
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof File) {
                File f = (File) answer;
                String name = f.getName();
                send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf"
                        : name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".css") ? "text/css" : "application/json",
                        Files.readAllBytes(f.toPath()));
            } else {
                String text = answer instanceof String ? (String) answer : GSON.toJson((JsonElement) answer);
                String type = answer instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
                text = text.replace("${BASE}", base).replace("${NET}", net);
                send(ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (mStopAfter != null && uri.startsWith(mStopAfter)) {
            stop();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A File, a String (HTML/text), a JsonElement, or null for 404. */
    private Object answer(String[] p, File net, Map<String, String> q, String body) throws IOException {
        String kind = p[0];
        if (kind.equals("resources")) {
            File f = new File(mData, String.join("/", p));
            return f.isFile() && f.getCanonicalPath().startsWith(mData.getCanonicalPath()) ? f : null;
        }
        if (kind.equals("device") || kind.equals("ajax") && p.length > 1 && p[1].startsWith("record")) {
            return "OK";
        }
        if (kind.equals("register")) {
            Map<String, String> form = query(body);
            if (form.getOrDefault("regId", "").isEmpty() || form.getOrDefault("netId", "").isEmpty()) {
                return "registration id and network id needed";
            }
            mPushRegistrations.put(form.get("regId"), form);
            return "OK";
        }
        if (kind.equals("workspace")) {
            for (JsonElement u : read(new File(mData, "users.json")).getAsJsonArray()) {
                JsonObject user = u.getAsJsonObject();
                if (user.get("username").getAsString().equals(q.get("username")) && user.get("password").getAsString().equals(q.get("password"))) {
                    return user.get("networks");
                }
            }
            return "{\"error\": \"Invalid username or password\"}";
        }
        if (kind.equals("forgotpasswordnew.aspx")) {
            String email = query(body).get("pageTextBoxEmailForgotPass");
            for (JsonElement u : read(new File(mData, "users.json")).getAsJsonArray()) {
                if (u.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(email)) {
                    return "<html><body>An e-mail has been sent containing instructions to reset your password.</body></html>";
                }
            }
            return "<html><body>There is no account registered with this e-mail address.</body></html>";
        }
        if (!new File(net, "network.json").isFile()) {
            return null;
        }
        JsonObject network = read(new File(net, "network.json")).getAsJsonObject();
        int pageSize = network.get("pageSize").getAsInt();
        // "design": the network whose settings, templates and ads this one shares (its categories stay its own)
        File design = network.has("design") ? new File(mData, network.get("design").getAsString()) : net;
        switch (kind) {
            case "settings":
                JsonObject settings = read(new File(design, "settings.json")).getAsJsonObject();
                File device = new File(design, "settings-" + p[2] + ".json");
                if (device.isFile()) {
                    read(device).getAsJsonObject().entrySet().forEach(e -> settings.add(e.getKey(), e.getValue()));
                }
                return settings;
            case "templates":
                return p[2].equals("active") ? activeTemplates(design) : typeTemplate(design, p, q);
            case "ads":
                return read(new File(design, "ads.json"));
            case "home":
                JsonObject home = new JsonObject();
                home.addProperty("home", "${BASE}" + network.get("home").getAsString());
                return home;
            case "status":
                return status(net, design, network);
            case "json":
                if (p[2].equals("skeleton")) {
                    return stubs(net, network.getAsJsonArray("categories"));
                }
                int offset = p.length > 4 ? Integer.parseInt(p[3]) : 0;
                int count = p.length > 4 ? Integer.parseInt(p[4]) : pageSize;
                JsonArray nodes = new JsonArray();
                for (JsonElement cid : p[2].equals("-1") ? network.getAsJsonArray("categories") : single(p[2])) {
                    nodes.add(node(net, cid.getAsString(), offset, count));
                }
                JsonObject json = new JsonObject();
                json.add("skeleton", stubs(net, network.getAsJsonArray("categories")));
                json.add("json", p[2].equals("-1") ? nodes : nodes.get(0));
                return json;
            case "more":
                return articles(net, p[2], Integer.parseInt(p[3]), Integer.parseInt(p[4]));
            case "refresh":
                return articles(net, p[2], 0, pageSize);
            case "favourites":
                Set<String> ids = mFavourites.computeIfAbsent(p[1] + "/" + p[2], k -> Collections.synchronizedSet(new LinkedHashSet<>()));
                if (q.containsKey("add")) {
                    ids.add(q.get("add"));
                }
                ids.remove(q.get("remove"));
                return matching(net, network, a -> ids.contains(a.get("item_id").getAsString()));
            case "ajax":
                String term = p[3].toLowerCase();
                return matching(net, network, a -> (a.get("item_title").getAsString() + " " + a.get("item_description").getAsString())
                        .toLowerCase().contains(term));
            default:
                return null;
        }
    }

    /** {"header", "footer", "templates": {type: {name: body}}} from templates/header.html, footer.html and templates/<type>/<name>.html. */
    private JsonObject activeTemplates(File net) throws IOException {
        File dir = new File(net, "templates");
        JsonObject templates = new JsonObject();
        for (String type : TEMPLATE_TYPES) {
            JsonObject named = new JsonObject();
            for (File f : sorted(new File(dir, type))) {
                named.addProperty(f.getName().replace(".html", ""), text(f));
            }
            templates.add(type, named);
        }
        JsonObject active = new JsonObject();
        active.addProperty("header", text(new File(dir, "header.html")));
        active.addProperty("footer", text(new File(dir, "footer.html")));
        active.add("templates", templates);
        return active;
    }

    /** One template as a whole page: templates/<type>/<name>[?tmpl=name]; a missing name gives the type's first template. */
    private String typeTemplate(File net, String[] p, Map<String, String> q) throws IOException {
        File dir = new File(net, "templates");
        File typeDir = new File(dir, p[2]);
        String name = p.length > 3 && !p[2].equals("sections") ? p[3] : q.get("tmpl");
        File f = name != null ? new File(typeDir, name + ".html") : sorted(typeDir).get(0);
        String header = text(new File(dir, "header.html"));
        // toolbars never get data merged in, so their data placeholder is filled here as the active form does
        return (p[2].equals("toolbars") ? header.replace("{jsonStr}", "[]") : header) + text(f) + text(new File(dir, "footer.html"));
    }

    /** {"cache": [tab 2 ads, 3 json structure, 4 templates and settings, 5 per category], "home", "installed"}. */
    private JsonObject status(File net, File design, JsonObject network) throws IOException {
        JsonArray cache = new JsonArray();
        long templates = 0;
        try (Stream<Path> paths = Stream.concat(Files.walk(new File(design, "templates").toPath()), Files.list(design.toPath()))) {
            templates = paths.filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().matches("(ads|network)\\.json"))
                    .mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
        String firstTmpl = read(new File(net, "categories/" + network.getAsJsonArray("categories").get(0).getAsString() + ".json"))
                .getAsJsonObject().get("articles_tmpl").getAsString();
        cache.add(entry(2, "0", new File(design, "ads.json").lastModified(), firstTmpl));
        cache.add(entry(3, "0", new File(net, "network.json").lastModified(), firstTmpl));
        cache.add(entry(4, "0", templates, firstTmpl));
        for (String cid : allCategories(net, network.getAsJsonArray("categories"))) {
            File file = new File(net, "categories/" + cid + ".json");
            JsonObject cat = read(file).getAsJsonObject();
            JsonObject e = entry(5, cid, file.lastModified(), cat.get("articles_tmpl").getAsString());
            if (cat.has("added")) {
                e.addProperty("added_datetime", cat.get("added").getAsString());
            }
            cache.add(e);
        }
        JsonObject status = new JsonObject();
        status.add("cache", cache);
        status.addProperty("home", "${BASE}" + network.get("home").getAsString());
        status.addProperty("installed", network.get("installed").getAsString());
        return status;
    }

    private static JsonObject entry(int tab, String cid, long time, String articlesTmpl) {
        JsonObject e = new JsonObject();
        e.addProperty("tab", tab);
        e.addProperty("category_id", cid);
        e.addProperty("updated_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
        e.addProperty("articles_tmpl", articlesTmpl);
        return e;
    }

    /** Skeleton stubs {"cid", "title", "subcats"} for the given category ids, recursively. */
    private JsonArray stubs(File net, JsonArray cids) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonElement cid : cids) {
            JsonObject cat = read(new File(net, "categories/" + cid.getAsString() + ".json")).getAsJsonObject();
            JsonObject stub = new JsonObject();
            stub.addProperty("cid", cid.getAsInt());
            stub.addProperty("title", cat.get("title").getAsString());
            stub.add("subcats", stubs(net, cat.getAsJsonArray("subcats")));
            out.add(stub);
        }
        return out;
    }

    /** A category node: {"cid", "title", "category_image_url", "<cid>": its articles from offset, "subcats": [nodes]}. */
    private JsonObject node(File net, String cid, int offset, int count) throws IOException {
        JsonObject cat = read(new File(net, "categories/" + cid + ".json")).getAsJsonObject();
        JsonObject node = new JsonObject();
        node.addProperty("cid", Integer.parseInt(cid));
        node.addProperty("title", cat.get("title").getAsString());
        node.addProperty("category_image_url", "${BASE}resources/" + cat.get("image").getAsString());
        node.add(cid, articles(net, cid, offset, count));
        JsonArray subcats = new JsonArray();
        for (JsonElement sub : cat.getAsJsonArray("subcats")) {
            subcats.add(node(net, sub.getAsString(), offset, count));
        }
        node.add("subcats", subcats);
        return node;
    }

    /** Articles [offset, offset + count) of a category, in the shape the app reads. */
    private JsonArray articles(File net, String cid, int offset, int count) throws IOException {
        JsonObject cat = read(new File(net, "categories/" + cid + ".json")).getAsJsonObject();
        JsonArray all = cat.getAsJsonArray("articles");
        JsonArray out = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + count; i++) {
            JsonObject a = all.get(i).getAsJsonObject();
            String image = "${BASE}resources/" + a.get("image").getAsString();
            JsonObject link = new JsonObject();
            link.addProperty("link", image);
            JsonArray imgDet = new JsonArray();
            imgDet.add(link);
            JsonObject o = new JsonObject();
            o.addProperty("item_id", a.get("id").getAsString());
            o.addProperty("item_title", a.get("title").getAsString());
            o.addProperty("item_description", a.get("description").getAsString());
            o.addProperty("category_id", cid);
            o.addProperty("category_title", cat.get("title").getAsString());
            o.addProperty("article_tmpl", cat.get("article_tmpl").getAsString());
            o.addProperty("articles_tmpl", cat.get("articles_tmpl").getAsString());
            o.addProperty("article_url", "article/${NET}/" + cid + "/" + a.get("id").getAsString());
            o.addProperty("total_records", all.size());
            o.addProperty("image_url", image);
            o.add("img_det", imgDet);
            out.add(o);
        }
        return out;
    }

    /** All articles of every category that pass the test. */
    private JsonArray matching(File net, JsonObject network, java.util.function.Predicate<JsonObject> test) throws IOException {
        JsonArray out = new JsonArray();
        for (String cid : allCategories(net, network.getAsJsonArray("categories"))) {
            for (JsonElement a : articles(net, cid, 0, Integer.MAX_VALUE)) {
                if (test.test(a.getAsJsonObject())) {
                    out.add(a);
                }
            }
        }
        return out;
    }

    private List<String> allCategories(File net, JsonArray cids) throws IOException {
        List<String> out = new ArrayList<>();
        for (JsonElement cid : cids) {
            out.add(cid.getAsString());
            out.addAll(allCategories(net, read(new File(net, "categories/" + cid.getAsString() + ".json")).getAsJsonObject().getAsJsonArray("subcats")));
        }
        return out;
    }

    private static JsonArray single(String cid) {
        JsonArray a = new JsonArray();
        a.add(Integer.parseInt(cid));
        return a;
    }

    private static List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>(files == null ? List.of() : List.of(files));
        Collections.sort(list);
        return list;
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static JsonElement read(File f) throws IOException {
        return JsonParser.parseString(text(f));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}
