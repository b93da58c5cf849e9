/*
 * Stand-in for the Lynx API server, which can't be had: a small in-memory HTTP server for running
 * and testing the app on this machine. It is not the real backend and keeps every record in
 * memory only, so everything is gone after stop().
 */
package lynxapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory replacement of the app's REST backend. It answers the calls of ApiServices, the raw
 * chunked video upload and the push "send" call with the JSON shapes the app's Gson models read.
 * The caller is known by the LYNXSESSION cookie set on login, or else by a bound access token in
 * the Authorization header. Every request runs under one lock, so handlers need no other locking.
 */
public class LynxApiServer {

    private static LynxApiServer running;

    private static final String SESSION_COOKIE = "LYNXSESSION";
    private static final int DEFAULT_PAGE_SIZE = 10;
    private static final int TAG_LIST_SIZE = 20;
    private static final int TRENDS_SIZE = 10;
    private static final int UPLOAD_PART_SIZE = 1024 * 1024;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.]{3,30}");
    /** An 8x8 grey PNG served as the picture of seeded interests and badges. */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mOYhwMwDC0JAE16doHOStijAAAAAElFTkSuQmCC");

    private static final String[] INTERESTS = {"music", "games", "sports", "talk", "art", "travel"};
    private static final String[] SEED_TAGS = {"music", "games", "football", "live", "travel", "art"};
    /** slug, titulo, descricao, congratulation. */
    private static final String[][] BADGES = {
            {"the_rookie", "Rookie", "Start your first live broadcast.", "You started your first broadcast!"},
            {"the_social", "Social", "Share a live broadcast with your friends.", "You shared a live broadcast!"},
            {"the_jedi", "Jedi", "Share a recorded video.", "You shared a recorded video!"},
            {"the_filantropic", "Philanthropist", "Make a donation.", "You made your first donation!"}};
    /** codigo and nome of the two switches of the notification settings, ids 1 and 2, in screen order. */
    private static final String[][] NOTIFICATIONS = {{"live", "Live broadcasts of people I follow"}, {"follower", "New followers"}};
    /** Ranking types, ids 1 and 2, and the days each one counts. */
    private static final String[] RANKINGS = {"MENSAL", "SEMANAL"};
    private static final int[] RANKING_DAYS = {30, 7};

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Object state = new Object();
    private final String basePath;
    private final String defaultHost;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    private boolean stopped;

    private final Map<String, Long> counters = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<String, Long> socialAccounts = new LinkedHashMap<>();
    private final Map<Long, Stream> streams = new LinkedHashMap<>();
    private final Map<Long, String> tags = new LinkedHashMap<>();
    private final Map<Long, ViewerSession> viewerSessions = new LinkedHashMap<>();
    private final List<Donation> donations = new ArrayList<>();
    private final List<long[]> scoreEvents = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> pushes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    /**
     * Starts the server for a base URL such as "http://127.0.0.1:18089/v1/": it listens on
     * 127.0.0.1 at that port and serves the paths under that path. A second call returns the
     * running instance; if the port is taken (another class loader's server), answers null.
     */
    public static synchronized LynxApiServer start(String baseUrl) {
        if (running != null) return running;
        try {
            running = new LynxApiServer(URI.create(baseUrl));
            return running;
        } catch (BindException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) { start(args.length > 0 ? args[0] : "http://127.0.0.1:18089/v1/"); }

    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
        synchronized (LynxApiServer.class) {
            if (running == this) running = null;
        }
    }

    /** Push messages stored for one device token, oldest first (a copy). */
    public List<Map<String, Object>> pushesFor(String deviceToken) {
        synchronized (state) {
            List<Map<String, Object>> list = pushes.get(deviceToken);
            return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(list);
        }
    }

    /** The uploaded bytes this server holds for a stream so far (a copy), or null when it holds none. */
    public byte[] videoFor(long streamId) {
        synchronized (state) {
            Stream s = streams.get(streamId);
            return s == null || s.video == null ? null : s.video.toByteArray();
        }
    }

    /** How many parts of a stream's upload this server has taken. */
    public int partsFor(long streamId) {
        synchronized (state) {
            Stream s = streams.get(streamId);
            return s == null ? 0 : s.partsReceived;
        }
    }

    private LynxApiServer(URI base) throws IOException {
        int port = base.getPort() > 0 ? base.getPort() : 80;
        String path = base.getPath() == null || base.getPath().isEmpty() ? "/" : base.getPath();
        basePath = path.endsWith("/") ? path : path + "/";
        defaultHost = base.getHost() + ":" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "lynxapi");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(basePath, this::handle);
        registerRoutes();
        for (int i = 0; i < INTERESTS.length; i++) files.put("interesse-" + (i + 1) + ".png", PLACEHOLDER_PNG);
        for (String[] badge : BADGES) files.put("badge-" + badge[0] + ".png", PLACEHOLDER_PNG);
        for (String name : SEED_TAGS) tagNamed(name);
        server.start();
    }

    // ------------------------------------------------------------------ records

    private static class User {
        long id;
        String name, login, slug, email, password, quote, device, paymentEmail, paymentText, social;
        String avatar = "", cover = "";
        boolean term;
        List<Long> interests;
        final Map<Long, Long> following = new LinkedHashMap<>();
        final Set<Long> blocked = new LinkedHashSet<>();
        final Map<String, Long> badges = new LinkedHashMap<>();
        /** Badges the server gave that the app has not been told of yet (see self). */
        final Set<String> newBadges = new LinkedHashSet<>();
        final boolean[] notifications = {true, true};
    }

    private static class Stream {
        long id, ownerId, created, startedAt, endedAt;
        String name, location, streamName, thumb, duration = "00:00";
        boolean save, privada, upload, live, deleted, uploadClosed;
        int partsReceived;
        Set<Long> group, interests, tags;
        ByteArrayOutputStream video;
        final Set<Long> likes = new LinkedHashSet<>();
        final Set<Long> reports = new LinkedHashSet<>();
        final Set<Long> viewers = new LinkedHashSet<>();
    }

    private static class ViewerSession {
        long id, streamId, userId, created, modified;
        String sessionId, device;
        boolean active;
    }

    private static class Donation {
        long id, from, to, created;
        double value;
        boolean redeemed;
    }

    private static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A non-JSON answer (files, video). */
    private static class Reply {
        final String type;
        final byte[] body;

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private interface Action {
        Object run(Req r);
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Action action;

        Route(String method, String path, Action action) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.action = action;
        }
    }

    /** One request: path relative to the base, query, form fields, caller and cookies to set. */
    private final class Req {
        final HttpExchange ex;
        final String method, path;
        final byte[] body;
        final Map<String, String> query;
        final List<String> setCookies = new ArrayList<>();
        Map<String, String> form;
        Matcher groups;
        User me;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String p = ex.getRequestURI().getRawPath().substring(basePath.length());
            path = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            body = readAll(ex.getRequestBody());
            query = parseForm(ex.getRequestURI().getRawQuery());
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String q(String name) { return query.get(name); }

        /** A form field, falling back to the query string. */
        String f(String name) {
            if (form == null) {
                String type = header("Content-Type");
                form = type != null && type.contains("x-www-form-urlencoded")
                        ? parseForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
            }
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        String required(String name) {
            String v = f(name);
            if (v == null || v.trim().isEmpty()) throw new ApiError(400, "Field " + name + " is required.");
            return v.trim();
        }

        long requiredId(String name) {
            if (!required(name).matches("\\d{1,18}")) throw new ApiError(400, "Field " + name + " must be a number.");
            return Long.parseLong(required(name));
        }

        /** The number in the path (routes take at most 18 digits). */
        long id() { return Long.parseLong(groups.group(1)); }

        User needMe() {
            if (me == null) throw new ApiError(401, "You need to be logged in.");
            return me;
        }

        String hostPort() {
            String h = header("Host");
            return h == null || h.isEmpty() ? defaultHost : h;
        }

        String hostName() {
            String h = hostPort();
            int i = h.lastIndexOf(':');
            return i > 0 && !h.endsWith("]") ? h.substring(0, i) : h;
        }

        String httpUrl(String relative) { return "http://" + hostPort() + basePath + relative; }

        /** Stored "files/..." values become absolute URLs on this server; others pass unchanged. */
        String url(String value) { return value != null && value.startsWith("files/") ? httpUrl(value) : value; }
    }

    // ------------------------------------------------------------------ plumbing

    private void on(String method, String path, Action action) {
        routes.add(new Route(method, path.replace("{id}", "(\\d{1,18})"), action));
    }

    private void registerRoutes() {
        on("POST", "users", this::createAccount);
        on("POST", "users/login/lynx", this::loginLynx);
        on("POST", "users/login/([a-z]+)", this::loginSocial);
        on("GET", "users/logged", r -> r.me == null ? null : self(r, r.me));
        on("POST", "users/logout", this::logout);
        on("POST", "users/recoverypass", this::recoverPassword);
        on("POST", "token/get", this::issueToken);
        on("GET", "users", this::searchUsers);
        on("GET", "users/{id}", r -> person(r, user(r.id()), true));
        on("PUT", "users/{id}", this::updateUser);
        on("POST", "users/{id}/follow", r -> follow(r, true));
        on("DELETE", "users/{id}/follow", r -> follow(r, false));
        on("GET", "users/{id}/followers", r -> followList(r, true));
        on("GET", "users/{id}/following", r -> followList(r, false));
        on("POST", "users/{id}/blocked", r -> block(r, true));
        on("DELETE", "users/{id}/blocked", r -> block(r, false));
        on("GET", "users/{id}/listblocked", this::listBlocked);
        on("GET", "users/{id}/facebookfriends", this::facebookFriends);
        on("GET", "users/{id}/streams", r -> page(r, streamsOf(user(r.id()), r.me), s -> stream(r, s)));
        on("POST", "streams", r -> stream(r, newStream(r, r.needMe(), false)));
        on("GET", "streams", this::listStreams);
        on("GET", "streams/live", this::liveStreams);
        on("POST", "streams/upload", this::createUpload);
        on("GET", "streams/getmutualnewprivate", this::mutualFollowers);
        on("GET", "streams/{id}/start", this::startStream);
        on("GET", "streams/{id}/end", this::endStream);
        on("POST", "streams/{id}/enter", this::enterStream);
        on("GET", "streams/{id}/quit", this::quitStream);
        on("GET", "streams/{id}/listener", this::listeners);
        on("POST", "streams/{id}/opiniao", this::like);
        on("POST", "streams/{id}/thumb", this::thumb);
        on("POST", "streams/{id}/denuncia", this::report);
        on("POST", "streams/{id}/upload", this::uploadPart);
        on("GET", "streams/{id}/video", this::video);
        on("POST", "videos/setprivate", this::togglePrivate);
        on("POST", "videos/delete", this::deleteVideo);
        on("GET", "tags", r -> tagList(r, false));
        on("GET", "tags/search", r -> tagList(r, true));
        on("GET", "tags/trends/{id}", this::trendingTags);
        on("GET", "interesse", r -> interestsJson(r, interestIds()));
        on("GET", "interesse/usuario", r -> interestsJson(r, r.needMe().interests == null ? new ArrayList<Long>() : r.me.interests));
        on("POST", "interesse/usuario", this::setInterests);
        on("GET", "ranking", this::rankingTypes);
        on("GET", "ranking/tipo/{id}", this::ranking);
        on("POST", "badges/achievement", this::awardBadge);
        on("GET", "notifications", this::listNotifications);
        on("POST", "notifications", this::toggleNotification);
        on("GET", "doacoes/usuario", this::donationsOfUser);
        on("POST", "doacoes", this::donate);
        on("POST", "resgates", this::redeem);
        on("POST", "send", this::send);
        on("GET", "files/([\\w.-]+)", this::file);
    }

    private void handle(HttpExchange ex) {
        List<String> cookies = Collections.emptyList();
        try {
            Req r = new Req(ex);
            cookies = r.setCookies;
            Object result;
            synchronized (state) {
                r.me = caller(r);
                result = dispatch(r);
            }
            if (result instanceof Reply) reply(ex, 200, ((Reply) result).type, ((Reply) result).body, cookies);
            else if (result == null) reply(ex, 204, null, null, cookies);
            else replyJson(ex, 200, (JsonElement) result, cookies);
        } catch (ApiError e) {
            replyJson(ex, e.status, obj("success", false, "message", e.getMessage()), cookies);
        } catch (Exception e) {
            replyJson(ex, 500, obj("success", false, "message", "Internal error: " + e), cookies);
        }
    }

    private Object dispatch(Req r) {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (route.method.equals(r.method)) {
                r.groups = m;
                return route.action.run(r);
            }
        }
        throw pathKnown ? new ApiError(405, "Method not allowed.") : new ApiError(404, "Not found.");
    }

    /** The person of the session cookie, or else of a bound access token. */
    private User caller(Req r) {
        String sid = sessionId(r);
        if (sid != null && sessions.containsKey(sid)) return users.get(sessions.get(sid));
        Long holder = accessTokens.get(accessToken(r));
        return holder == null ? null : users.get(holder);
    }

    private static String sessionId(Req r) {
        List<String> headers = r.ex.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? Collections.<String>emptyList() : headers)
            for (String part : header.split(";"))
                if (part.trim().startsWith(SESSION_COOKIE + "=")) return part.trim().substring(SESSION_COOKIE.length() + 1);
        return null;
    }

    /** The Authorization header holds the bare token (a "Bearer " prefix is also taken). */
    private static String accessToken(Req r) {
        String token = r.header("Authorization");
        if (token != null && token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7);
        return token == null ? null : token.trim();
    }

    private void replyJson(HttpExchange ex, int status, JsonElement json, List<String> cookies) {
        try {
            reply(ex, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8), cookies);
        } catch (IOException e) {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body, List<String> cookies) throws IOException {
        for (String cookie : cookies) ex.getResponseHeaders().add("Set-Cookie", cookie);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = status == 204 || body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
        ex.close();
    }

    /** Builds a JSON object from name/value pairs; null values are left out. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String name = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) o.add(name, (JsonElement) value);
            else if (value instanceof Number) o.addProperty(name, (Number) value);
            else if (value instanceof Boolean) o.addProperty(name, (Boolean) value);
            else if (value != null) o.addProperty(name, value.toString());
        }
        return o;
    }

    private static <T> JsonArray array(Iterable<T> items, Function<T, JsonElement> toJson) {
        JsonArray a = new JsonArray();
        for (T item : items) a.add(toJson.apply(item));
        return a;
    }

    /** One page when page or limit is sent (size = limit or 10, pages from 1); else every item. */
    private static <T> JsonArray page(Req r, List<T> items, Function<T, JsonElement> toJson) {
        int from = 0, to = items.size();
        if (r.q("page") != null || r.q("limit") != null) {
            int size = parseInt(r.q("limit"), 0) > 0 ? parseInt(r.q("limit"), 0) : DEFAULT_PAGE_SIZE;
            from = (int) Math.min(items.size(), (long) (Math.max(1, parseInt(r.q("page"), 1)) - 1) * size);
            to = Math.min(items.size(), from + size);
        }
        return array(items.subList(from, to), toJson);
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean flag(String value) {
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    /** Ids from a list such as "4,9," (the app sends a trailing comma); non-numbers are skipped. */
    private static Set<Long> ids(String csv) {
        Set<Long> ids = new LinkedHashSet<>();
        for (String part : csv == null ? new String[0] : csv.split("[,;\\s]+"))
            if (part.matches("\\d{1,18}")) ids.add(Long.parseLong(part));
        return ids;
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    private static <T> List<T> filter(Iterable<T> items, Predicate<T> keep) {
        List<T> list = new ArrayList<>();
        for (T item : items) if (keep.test(item)) list.add(item);
        return list;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // not form encoded: skipped
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private long nextId(String kind) {
        long next = counters.containsKey(kind) ? counters.get(kind) + 1 : 1;
        counters.put(kind, next);
        return next;
    }

    private String randomToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String dateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    // ------------------------------------------------------------------ files

    /** Stores a base64 picture as a file and answers its "files/..." name; URLs are kept as sent. */
    private String storeImage(String kind, long id, String value) {
        if (value == null || value.trim().isEmpty()) return null;
        String v = value.trim();
        if (v.startsWith("http://") || v.startsWith("https://") || v.startsWith("files/")) return v;
        if (v.startsWith("data:") && v.contains(",")) v = v.substring(v.indexOf(',') + 1);
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(v.replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "The image must be base64 or a URL.");
        }
        if (bytes.length == 0) throw new ApiError(400, "The image is empty.");
        boolean jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8;
        String name = kind + "-" + id + "-" + nextId("file") + (jpeg ? ".jpg" : ".png");
        files.put(name, bytes);
        return "files/" + name;
    }

    private Object file(Req r) {
        String name = r.groups.group(1);
        if (!files.containsKey(name)) throw new ApiError(404, "File not found.");
        return new Reply(name.endsWith(".jpg") ? "image/jpeg" : "image/png", files.get(name));
    }

    // ------------------------------------------------------------------ people

    private JsonObject person(Req r, User u, boolean full) {
        User viewer = r.me;
        int score = points(u.id, 0);
        JsonObject o = obj("id", u.id, "nome", u.name, "login", u.login, "slug", u.slug,
                "img_perfil", r.url(u.avatar), "img_capa", r.url(u.cover), "citacao", u.quote,
                "level", 1 + score / 100, "score", score, "xpForCurLevel", score % 100, "xpForNextLevel", 100,
                "following", viewer != null && viewer.following.containsKey(u.id),
                "following_count", u.following.size(), "followers_count", followers(u).size(),
                "streams_count", streamsOf(u, viewer).size(),
                "blocked_me", viewer != null && u.blocked.contains(viewer.id),
                "is_blocked", viewer != null && viewer.blocked.contains(u.id),
                "live", isLive(u), "status", true, "termo", u.term, "texto_pagamento", u.paymentText);
        if (full) {
            o.add("ranking", rankingOf(u));
            o.add("achievement", array(Arrays.asList(BADGES), b -> badgeJson(r, b, u)));
            // the app sends pushes itself, to the device code it reads from a person's profile
            if (u.device != null) o.addProperty("codigo_aparelho", u.device);
        }
        if (viewer != null && viewer.id == u.id) {
            if (u.email != null) o.addProperty("email", u.email);
            if (u.paymentEmail != null) o.addProperty("email_pagamento", u.paymentEmail);
            if (u.interests != null) o.add("interesses", interestsJson(r, u.interests));
        }
        return o;
    }

    /** Newest follower first. */
    private List<User> followers(User u) {
        List<User> list = filter(users.values(), other -> other.following.containsKey(u.id));
        list.sort((a, b) -> Long.compare(b.following.get(u.id), a.following.get(u.id)));
        return list;
    }

    /** Newest followed first. */
    private List<User> following(User u) {
        List<User> list = new ArrayList<>();
        for (Long id : u.following.keySet()) list.add(0, users.get(id));
        return list;
    }

    private boolean isLive(User u) {
        for (Stream s : streams.values()) if (s.ownerId == u.id && s.live && !s.deleted) return true;
        return false;
    }

    private User user(long id) {
        if (!users.containsKey(id)) throw new ApiError(404, "User not found.");
        return users.get(id);
    }

    private User byEmailOrLogin(String value) {
        for (User u : users.values()) if (value.equalsIgnoreCase(u.email) || value.equalsIgnoreCase(u.login)) return u;
        return null;
    }

    private void checkLogin(String login, long selfId) {
        if (!USERNAME.matcher(login).matches())
            throw new ApiError(400, "The username must have 3 to 30 letters, digits, dots or underscores.");
        User owner = byEmailOrLogin(login);
        if (owner != null && login.equalsIgnoreCase(owner.login) && owner.id != selfId)
            throw new ApiError(409, "This username is already taken.");
    }

    private User newUser(String name) {
        User u = new User();
        u.id = nextId("user");
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    private JsonObject startSession(Req r, User u) {
        String sid = randomToken();
        sessions.put(sid, u.id);
        r.setCookies.add(SESSION_COOKIE + "=" + sid + "; Path=/");
        r.me = u;
        return self(r, u);
    }

    private Object createAccount(Req r) {
        String name = r.required("nome"), email = r.required("email"), login = r.required("login");
        String password = r.required("senha");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Invalid email address.");
        for (User u : users.values())
            if (email.equalsIgnoreCase(u.email)) throw new ApiError(409, "This email is already registered.");
        checkLogin(login, 0);
        User u = newUser(name);
        u.email = email;
        u.login = login;
        u.slug = login;
        u.password = password;
        return startSession(r, u);
    }

    /** The email field also takes the username. */
    private Object loginLynx(Req r) {
        User u = byEmailOrLogin(r.required("email"));
        if (u == null || u.password == null || !u.password.equals(r.required("senha")))
            throw new ApiError(401, "Invalid email or password.");
        return startSession(r, u);
    }

    /** A token maps to one person, made on first use without a username so the app asks for one. */
    private Object loginSocial(Req r) {
        String type = r.groups.group(1);
        if (!Arrays.asList("facebook", "twitter", "google").contains(type))
            throw new ApiError(400, "Unknown login type: " + type + ".");
        String key = type + ":" + r.required("token");
        User u = socialAccounts.containsKey(key) ? users.get(socialAccounts.get(key)) : null;
        if (u == null) {
            u = newUser(null);
            u.name = Character.toUpperCase(type.charAt(0)) + type.substring(1) + " user " + u.id;
            u.slug = type + "_" + u.id;
            u.social = type;
            socialAccounts.put(key, u.id);
        }
        return startSession(r, u);
    }

    private Object logout(Req r) {
        String sid = sessionId(r);
        if (sid != null) sessions.remove(sid);
        r.setCookies.add(SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return obj("success", true, "message", "Logged out.");
    }

    private Object recoverPassword(Req r) {
        String email = r.required("email");
        User u = byEmailOrLogin(email);
        if (u == null || !email.equalsIgnoreCase(u.email)) throw new ApiError(404, "No account uses this email.");
        return obj("success", true, "message", "Password recovery instructions were sent to " + email + ".");
    }

    private Object issueToken(Req r) {
        r.required("app_key");
        r.required("app_secret");
        String token = randomToken();
        accessTokens.put(token, r.me == null ? null : r.me.id);
        return obj("access_token", token);
    }

    /** Changes only the fields sent. */
    private Object updateUser(Req r) {
        User me = r.needMe();
        if (r.id() != me.id) throw new ApiError(403, "You can only change your own profile.");
        String v;
        if ((v = r.f("login")) != null) {
            checkLogin(v.trim(), me.id);
            me.login = v.trim();
        }
        if ((v = r.f("email")) != null && !v.trim().isEmpty()) me.email = v.trim();
        if ((v = r.f("nome")) != null && !v.trim().isEmpty()) me.name = v.trim();
        if ((v = r.f("img_perfil")) != null) me.avatar = v.trim().isEmpty() ? "" : storeImage("avatar", me.id, v);
        if ((v = r.f("img_capa")) != null) me.cover = v.trim().isEmpty() ? "" : storeImage("cover", me.id, v);
        if ((v = r.f("citacao")) != null) me.quote = v;
        if ((v = r.f("codigo_aparelho")) != null) {
            me.device = v.trim().isEmpty() ? null : v.trim();
            // a device token belongs to the last person who registered it
            for (User other : users.values()) if (other != me && me.device != null && me.device.equals(other.device)) other.device = null;
        }
        if ((v = r.f("termo")) != null) me.term = flag(v);
        if ((v = r.f("email_pagamento")) != null) me.paymentEmail = v.trim().isEmpty() ? null : v.trim();
        if ((v = r.f("texto_pagamento")) != null) me.paymentText = v;
        return person(r, me, true);
    }

    private Object searchUsers(Req r) {
        String q = r.q("q");
        return page(r, filter(users.values(), u -> q == null || contains(u.name, q) || contains(u.login, q)), u -> person(r, u, false));
    }

    private Object follow(Req r, boolean follow) {
        User me = r.needMe(), target = user(r.id());
        if (target.id == me.id) throw new ApiError(400, "You cannot follow yourself.");
        if (follow && target.blocked.contains(me.id)) throw new ApiError(403, "This user blocked you.");
        if (follow && !me.following.containsKey(target.id)) {
            me.following.put(target.id, now());
            addScore(target.id, 5);
        } else if (!follow) {
            me.following.remove(target.id);
        }
        return obj("following", me.following.containsKey(target.id));
    }

    /** q filters by name or username. */
    private Object followList(Req r, boolean followers) {
        User u = user(r.id());
        String q = r.q("q");
        List<User> list = filter(followers ? followers(u) : following(u), p -> q == null || contains(p.name, q) || contains(p.login, q));
        return page(r, list, p -> person(r, p, false));
    }

    /** Blocking also ends the follows both ways; the blocked person can't follow or see the streams. */
    private Object block(Req r, boolean block) {
        User me = r.needMe(), target = user(r.id());
        if (target.id == me.id) throw new ApiError(400, "You cannot block yourself.");
        if (block) {
            me.blocked.add(target.id);
            me.following.remove(target.id);
            target.following.remove(me.id);
        } else {
            me.blocked.remove(target.id);
        }
        return obj("success", true, "message", block ? "The user was blocked." : "The user was unblocked.",
                "blocked", me.blocked.contains(target.id));
    }

    private Object listBlocked(Req r) {
        User me = r.needMe();
        if (r.id() != me.id) throw new ApiError(403, "You can only see your own blocked list.");
        return array(me.blocked, id -> person(r, users.get(id), false));
    }

    /** Other people who signed in with Facebook and whom this person does not follow yet. */
    private Object facebookFriends(Req r) {
        User u = user(r.id());
        List<User> list = filter(users.values(), f -> "facebook".equals(f.social) && f.id != u.id
                && !u.following.containsKey(f.id) && !u.blocked.contains(f.id) && !f.blocked.contains(u.id));
        return obj("data", array(list, f -> person(r, f, false)));
    }

    /** People the caller follows who follow back, for picking a private group. */
    private Object mutualFollowers(Req r) {
        User me = r.needMe();
        return obj("mutuos", array(filter(following(me), u -> u.following.containsKey(me.id)), u -> person(r, u, false)));
    }

    // ------------------------------------------------------------------ streams

    private JsonObject stream(Req r, Stream s) {
        User viewer = r.me;
        String video = s.video == null && !s.upload ? null : r.httpUrl("streams/" + s.id + "/video");
        String play = s.upload ? video : "rtmp://" + r.hostName() + "/live/" + s.streamName;
        return obj("id", s.id, "usuario", person(r, users.get(s.ownerId), false), "nome", s.name,
                "url", s.upload ? video : r.hostName() + "/live", "created", String.valueOf(s.created / 1000),
                "stream_name", s.streamName, "stream_app_name", "live", "stream_url", play, "stream_url_android", play,
                "download_stream", s.uploadClosed ? video : "", "localizacao", s.location,
                "like", viewer != null && s.likes.contains(viewer.id),
                "follow", viewer != null && viewer.following.containsKey(s.ownerId),
                "count_like", s.likes.size(), "views", s.viewers.size(),
                "denuncia", viewer != null && s.reports.contains(viewer.id),
                "stream_thumb", r.url(s.thumb), "interesses", interestsJson(r, s.interests),
                "tags", array(s.tags, id -> obj("id", id, "nome", tags.get(id))),
                "duration", s.duration, "ondemand", recorded(s), "privada", s.privada, "live", s.live);
    }

    /** Recorded: an upload that finished, or a saved live broadcast that ended. */
    private static boolean recorded(Stream s) {
        return s.uploadClosed || s.save && s.endedAt > 0;
    }

    /** Private streams show only to their owner and group; blocked people don't see the owner's streams. */
    private boolean visible(Stream s, User viewer) {
        if (s.deleted) return false;
        if (viewer != null && viewer.id == s.ownerId) return true;
        if (s.privada && (viewer == null || !s.group.contains(viewer.id))) return false;
        return viewer == null || !users.get(s.ownerId).blocked.contains(viewer.id);
    }

    /** Visible, and not a live broadcast that ended without being saved. */
    private boolean listable(Stream s, User viewer) {
        return visible(s, viewer) && !(s.endedAt > 0 && !s.save && !s.uploadClosed);
    }

    private List<Stream> newestFirst() {
        List<Stream> list = new ArrayList<>(streams.values());
        Collections.reverse(list);
        return list;
    }

    private List<Stream> streamsOf(User owner, User viewer) {
        return filter(newestFirst(), s -> s.ownerId == owner.id && listable(s, viewer));
    }

    private Stream stream(long id, User viewer) {
        Stream s = streams.get(id);
        if (s == null || !visible(s, viewer)) throw new ApiError(404, "Stream not found.");
        return s;
    }

    private Stream ownStream(Req r, long id) {
        Stream s = stream(id, r.needMe());
        if (s.ownerId != r.me.id) throw new ApiError(403, "Only the owner can do this.");
        return s;
    }

    /** Phone form (nome, localizacao, ondemand, privada, grupo, interesses) or desktop form (nome, ondemand, interesses). */
    private Stream newStream(Req r, User owner, boolean upload) {
        Stream s = new Stream();
        s.id = nextId("stream");
        s.ownerId = owner.id;
        s.created = now();
        s.name = r.required("nome");
        s.location = r.f("localizacao") == null ? "" : r.f("localizacao");
        s.save = upload || flag(r.f("ondemand"));
        s.privada = flag(r.f("privada"));
        s.group = ids(r.f("grupo"));
        s.interests = ids(r.f("interesses"));
        s.interests.retainAll(interestIds());
        s.tags = new LinkedHashSet<>();
        for (Matcher m = HASHTAG.matcher(s.name); m.find(); ) s.tags.add(tagNamed(m.group(1)));
        s.streamName = s.id + "_" + randomToken().substring(0, 8);
        s.upload = upload;
        streams.put(s.id, s);
        return s;
    }

    /** page/limit, tags_id ("4,9,": any of them), q (name, owner or tag), stream_id; newest first. */
    private Object listStreams(Req r) {
        String id = r.q("stream_id"), q = r.q("q");
        Set<Long> tagIds = ids(r.q("tags_id"));
        List<Stream> list = filter(newestFirst(), s -> listable(s, r.me) && (id == null || id.trim().equals(String.valueOf(s.id)))
                && (tagIds.isEmpty() || !Collections.disjoint(tagIds, s.tags)) && (q == null || matches(s, q)));
        return page(r, list, s -> stream(r, s));
    }

    private boolean matches(Stream s, String q) {
        User owner = users.get(s.ownerId);
        if (contains(s.name, q) || contains(owner.name, q) || contains(owner.login, q)) return true;
        for (Long tagId : s.tags) if (tags.get(tagId).equalsIgnoreCase(q.trim().replaceFirst("^#", ""))) return true;
        return false;
    }

    private Object liveStreams(Req r) {
        List<Stream> list = filter(newestFirst(), s -> s.live && visible(s, r.me));
        list.sort((a, b) -> Long.compare(b.startedAt, a.startedAt));
        return page(r, list, s -> stream(r, s));
    }

    private Object startStream(Req r) {
        Stream s = ownStream(r, r.id());
        if (s.endedAt > 0) throw new ApiError(409, "This stream has already ended.");
        if (!s.live) {
            s.live = true;
            s.startedAt = now();
            addScore(s.ownerId, 10);
            earn(users.get(s.ownerId), "the_rookie");
        }
        return stream(r, s);
    }

    private Object endStream(Req r) {
        Stream s = ownStream(r, r.id());
        if (s.live) {
            s.live = false;
            s.endedAt = now();
            long sec = (s.endedAt - s.startedAt) / 1000;
            s.duration = String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
            for (ViewerSession v : viewerSessions.values()) {
                if (v.streamId != s.id || !v.active) continue;
                v.active = false;
                v.modified = s.endedAt;
            }
        }
        return obj("success", true, "message", "The stream has ended.");
    }

    private JsonObject sessionJson(ViewerSession v) {
        return obj("id", String.valueOf(v.id), "transmissao_id", String.valueOf(v.streamId), "session_id", v.sessionId,
                "dispositivo", v.device, "created", dateTime(v.created), "modified", dateTime(v.modified),
                "usuario_id", String.valueOf(v.userId));
    }

    private ViewerSession activeSession(long streamId, long userId) {
        for (ViewerSession v : viewerSessions.values()) if (v.streamId == streamId && v.userId == userId && v.active) return v;
        return null;
    }

    /** Entering twice keeps one session; views counts distinct viewers. */
    private Object enterStream(Req r) {
        Stream s = stream(r.id(), r.needMe());
        ViewerSession v = activeSession(s.id, r.me.id);
        if (v == null) {
            v = new ViewerSession();
            v.id = nextId("session");
            v.streamId = s.id;
            v.userId = r.me.id;
            v.sessionId = randomToken();
            v.created = now();
            v.active = true;
            viewerSessions.put(v.id, v);
        }
        v.device = r.f("dispositivo");
        v.modified = now();
        if (s.viewers.add(r.me.id) && r.me.id != s.ownerId) addScore(s.ownerId, 1);
        return sessionJson(v);
    }

    private Object quitStream(Req r) {
        ViewerSession v = activeSession(stream(r.id(), r.needMe()).id, r.me.id);
        if (v == null) throw new ApiError(404, "You are not watching this stream.");
        v.active = false;
        v.modified = now();
        return sessionJson(v);
    }

    /** People who entered and did not quit, in order of entry. */
    private Object listeners(Req r) {
        Stream s = stream(r.id(), r.me);
        return array(filter(viewerSessions.values(), v -> v.streamId == s.id && v.active), v -> person(r, users.get(v.userId), false));
    }

    /** A like per person; the app sends it only while the stream is not liked. */
    private Object like(Req r) {
        Stream s = stream(r.id(), r.needMe());
        if (s.likes.add(r.me.id) && r.me.id != s.ownerId) addScore(s.ownerId, 2);
        return obj("like", s.likes.size(), "unlike", 0, "view", s.viewers.size());
    }

    private Object thumb(Req r) {
        Stream s = ownStream(r, r.id());
        s.thumb = storeImage("thumb", s.id, r.required("image"));
        return obj("success", true, "id", s.id, "stream_thumb", r.url(s.thumb));
    }

    private Object report(Req r) {
        stream(r.id(), r.needMe()).reports.add(r.me.id);
        return obj("success", true, "message", "Thank you, the report was sent.");
    }

    private Object togglePrivate(Req r) {
        Stream s = ownStream(r, r.requiredId("stream_id"));
        s.privada = !s.privada;
        return obj("success", true, "data", obj("id", s.id, "privado", s.privada));
    }

    private Object deleteVideo(Req r) {
        Stream s = ownStream(r, r.requiredId("stream_id"));
        s.deleted = true;
        s.live = false;
        return obj("success", true, "message", "The video was deleted.", "id", s.id);
    }

    /** Same form as a phone stream plus image (base64 cover) and video ({"size","duration"} JSON). */
    private Object createUpload(Req r) {
        Stream s = newStream(r, r.needMe(), true);
        long size = 0;
        try {
            JsonObject meta = new JsonParser().parse(r.f("video") == null ? "{}" : r.f("video")).getAsJsonObject();
            if (meta.has("size")) size = meta.get("size").getAsLong();
            if (meta.has("duration")) s.duration = meta.get("duration").getAsString();
        } catch (RuntimeException e) {
            // no usable metadata: one part, duration unknown
        }
        int parts = (int) Math.max(1, Math.min(size, (size + UPLOAD_PART_SIZE - 1) / UPLOAD_PART_SIZE));
        s.thumb = storeImage("thumb", s.id, r.f("image"));
        s.video = new ByteArrayOutputStream();
        String video = r.httpUrl("streams/" + s.id + "/video");
        return obj("id", s.id, "url", video, "thumb", r.url(s.thumb), "parts", parts,
                "stream_name", s.streamName, "stream_app_name", "live", "stream_url", video);
    }

    /** Raw body = one part, appended; Authorization holds the access token; last=1 closes the file. */
    private Object uploadPart(Req r) {
        String token = accessToken(r);
        if (token == null || !accessTokens.containsKey(token)) throw new ApiError(401, "Missing or unknown access token.");
        Stream s = streams.get(r.id());
        if (s == null || s.deleted) throw new ApiError(404, "Stream not found.");
        Long holder = accessTokens.get(token);
        if (holder != null && holder != s.ownerId) throw new ApiError(403, "Only the owner can upload this video.");
        if (s.uploadClosed) throw new ApiError(409, "This upload is already complete.");
        if (s.video == null) s.video = new ByteArrayOutputStream();
        s.video.write(r.body, 0, r.body.length);
        s.partsReceived++;
        boolean last = flag(r.q("last"));
        if (last) s.uploadClosed = s.save = true;
        return obj("success", true, "id", s.id, "part", s.partsReceived, "size", s.video.size(), "last", last);
    }

    private Object video(Req r) {
        Stream s = streams.get(r.id());
        if (s == null || s.deleted || s.video == null) throw new ApiError(404, "Video not found.");
        return new Reply("video/mp4", s.video.toByteArray());
    }

    // ------------------------------------------------------------------ tags and interests

    private List<Long> interestIds() {
        List<Long> ids = new ArrayList<>();
        for (long id = 1; id <= INTERESTS.length; id++) ids.add(id);
        return ids;
    }

    private JsonArray interestsJson(Req r, Iterable<Long> ids) {
        return array(ids, id -> obj("id", id, "nome", INTERESTS[(int) (id - 1)], "img", r.httpUrl("files/interesse-" + id + ".png")));
    }

    /** interesses = "1,3," replaces the caller's interests; answers the new list. */
    private Object setInterests(Req r) {
        Set<Long> chosen = ids(r.required("interesses"));
        chosen.retainAll(interestIds());
        if (chosen.isEmpty()) throw new ApiError(400, "Choose at least one interest.");
        r.needMe().interests = new ArrayList<>(chosen);
        return interestsJson(r, r.me.interests);
    }

    private long tagNamed(String name) {
        for (Map.Entry<Long, String> t : tags.entrySet()) if (t.getValue().equalsIgnoreCase(name)) return t.getKey();
        long id = nextId("tag");
        tags.put(id, name);
        return id;
    }

    /** {tag id, number of public listed streams since the time using it}, most used first, then by id. */
    private List<long[]> tagUse(String query, long since) {
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<Long, String> t : tags.entrySet()) if (query == null || contains(t.getValue(), query)) counts.put(t.getKey(), 0);
        for (Stream s : streams.values())
            if (listable(s, null) && s.created >= since)
                for (Long id : s.tags) if (counts.containsKey(id)) counts.put(id, counts.get(id) + 1);
        List<long[]> list = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) list.add(new long[]{e.getKey(), e.getValue()});
        list.sort((a, b) -> Long.compare(b[1], a[1]));
        return list;
    }

    /** tags?q: up to 20 TagModel; tags/search?q&page: HashtagModel pages with the videos count. */
    private Object tagList(Req r, boolean search) {
        String q = r.q("q") == null ? "" : r.q("q").trim().replaceFirst("^#", "");
        List<long[]> use = tagUse(q.isEmpty() ? null : q, 0);
        if (search) return page(r, use, t -> obj("id", t[0], "nome", tags.get(t[0]), "videos", t[1]));
        return array(use.subList(0, Math.min(TAG_LIST_SIZE, use.size())), t -> obj("id", t[0], "nome", tags.get(t[0])));
    }

    /** Tags most used by streams created in the last days. */
    private Object trendingTags(Req r) {
        List<long[]> used = new ArrayList<>();
        for (long[] t : tagUse(null, now() - r.id() * DAY_MS)) if (t[1] > 0 && used.size() < TRENDS_SIZE) used.add(t);
        return array(used, t -> obj("id", t[0], "nome", tags.get(t[0])));
    }

    // ------------------------------------------------------------------ ranking and badges

    /** Points: 10 per stream started, 5 per new follower, 2 per like, 1 per distinct viewer, 20 per badge. */
    private void addScore(long userId, int points) {
        scoreEvents.add(new long[]{userId, points, now()});
    }

    private int points(long userId, long since) {
        int total = 0;
        for (long[] e : scoreEvents) if (e[0] == userId && e[2] >= since) total += (int) e[1];
        return total;
    }

    /** {user id, points} of people with points in the last days, best first. */
    private List<long[]> standings(int days) {
        List<long[]> list = new ArrayList<>();
        for (User u : users.values()) {
            int p = points(u.id, now() - days * DAY_MS);
            if (p > 0) list.add(new long[]{u.id, p});
        }
        list.sort((a, b) -> a[1] != b[1] ? Long.compare(b[1], a[1]) : Long.compare(a[0], b[0]));
        return list;
    }

    /** Person.ranking: {"MENSAL": {ranking_id, pontos, posicao}, "SEMANAL": {...}}; posicao 0 = unranked. */
    private JsonObject rankingOf(User u) {
        JsonObject o = new JsonObject();
        for (int type = 0; type < RANKINGS.length; type++) {
            List<long[]> table = standings(RANKING_DAYS[type]);
            int position = 0, points = 0;
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i)[0] != u.id) continue;
                position = i + 1;
                points = (int) table.get(i)[1];
            }
            o.add(RANKINGS[type], obj("ranking_id", type + 1, "pontos", points, "posicao", position));
        }
        return o;
    }

    private Object rankingTypes(Req r) {
        JsonArray a = new JsonArray();
        for (int type = 0; type < RANKINGS.length; type++) a.add(obj("id", type + 1, "nome", RANKINGS[type]));
        return a;
    }

    private Object ranking(Req r) {
        long type = r.id();
        if (type < 1 || type > RANKINGS.length) throw new ApiError(404, "Ranking not found.");
        List<long[]> table = standings(RANKING_DAYS[(int) type - 1]);
        JsonArray a = new JsonArray();
        for (int i = 0; i < table.size() && i < Math.max(1, parseInt(r.q("limit"), DEFAULT_PAGE_SIZE)); i++) {
            JsonObject user = person(r, users.get(table.get(i)[0]), false);
            user.addProperty("score", table.get(i)[1]);
            a.add(obj("ranking_id", type, "pontos", table.get(i)[1], "posicao", i + 1, "usuario", user));
        }
        return a;
    }

    private String[] badge(String slug) {
        for (String[] b : BADGES) if (b[0].equals(slug)) return b;
        return null;
    }

    /** Every badge is listed; status: the badge is active (all are); earned ones carry achievement_date. */
    private JsonObject badgeJson(Req r, String[] b, User u) {
        Long earned = u.badges.get(b[0]);
        String img = r.httpUrl("files/badge-" + b[0] + ".png");
        return obj("id", Arrays.asList(BADGES).indexOf(b) + 1, "slug", b[0], "titulo", b[1], "descricao", b[2],
                "congratulation", b[3], "img", img, "ico", img, "status", true,
                "achievement_date", earned == null ? null : dateTime(earned));
    }

    private Object awardBadge(Req r) {
        User me = r.needMe();
        if (r.requiredId("usuario_id") != me.id) throw new ApiError(403, "Badges can only be given to yourself.");
        String[] b = badge(r.required("badge_slug"));
        if (b == null) throw new ApiError(404, "Unknown badge.");
        if (!me.badges.containsKey(b[0])) {
            me.badges.put(b[0], now());
            addScore(me.id, 20);
        }
        return badgeJson(r, b, me);
    }

    /** A badge the server gives by itself (the_rookie on the first broadcast started); the app hears of it through self. */
    private void earn(User u, String slug) {
        if (u.badges.containsKey(slug)) return;
        u.badges.put(slug, now());
        addScore(u.id, 20);
        u.newBadges.add(slug);
    }

    /** The caller's own person as login and users/logged answer it, with new_achievement: the badges given since last told, each told once. */
    private JsonObject self(Req r, User u) {
        JsonObject o = person(r, u, true);
        o.add("new_achievement", array(u.newBadges, slug -> badgeJson(r, badge(slug), u)));
        u.newBadges.clear();
        return o;
    }

    // ------------------------------------------------------------------ notifications and pushes

    private JsonObject notificationJson(User u, int index) {
        return obj("id", index + 1, "codigo", NOTIFICATIONS[index][0], "nome", NOTIFICATIONS[index][1], "config", u.notifications[index]);
    }

    private Object listNotifications(Req r) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < NOTIFICATIONS.length; i++) a.add(notificationJson(r.needMe(), i));
        return a;
    }

    /** Flips the switch notificacao_id and answers its new state. */
    private Object toggleNotification(Req r) {
        long id = r.requiredId("notificacao_id");
        if (id < 1 || id > NOTIFICATIONS.length) throw new ApiError(404, "Unknown notification.");
        r.needMe().notifications[(int) id - 1] ^= true;
        return notificationJson(r.me, (int) id - 1);
    }

    private String storePush(String deviceToken, JsonObject message) {
        String messageId = "0:" + nextId("push");
        JsonObject copy = message.deepCopy();
        copy.remove("registration_ids");
        copy.addProperty("to", deviceToken);
        copy.addProperty("message_id", messageId);
        if (!pushes.containsKey(deviceToken)) pushes.put(deviceToken, new ArrayList<Map<String, Object>>());
        pushes.get(deviceToken).add(gson.<Map<String, Object>>fromJson(copy, new TypeToken<Map<String, Object>>() { }.getType()));
        return messageId;
    }

    /** Push send in the style of FCM: recipients in "to" and/or "registration_ids". */
    private Object send(Req r) {
        JsonObject message;
        try {
            message = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "The body must be a JSON object.");
        }
        List<String> recipients = new ArrayList<>();
        // No Authorization header is read on this route, so any sender is accepted. FCM's legacy
        // send endpoint instead answers 401 when the server key is missing or wrong.
        if (message.has("to") && message.get("to").isJsonPrimitive()) recipients.add(message.get("to").getAsString());
        if (message.has("registration_ids") && message.get("registration_ids").isJsonArray())
            for (JsonElement e : message.getAsJsonArray("registration_ids")) recipients.add(e.getAsString());
        if (recipients.isEmpty()) throw new ApiError(400, "No recipient: send \"to\" or \"registration_ids\".");
        JsonArray results = new JsonArray();
        // Every recipient is stored and counted as a success, whatever its token. FCM instead
        // gives an unknown or malformed token a result carrying an error such as NotRegistered or
        // InvalidRegistration, and counts it under failure.
        for (String to : recipients) results.add(obj("message_id", storePush(to, message)));
        return obj("multicast_id", nextId("multicast"), "success", recipients.size(), "failure", 0, "canonical_ids", 0, "results", results);
    }

    // ------------------------------------------------------------------ donations

    /** DonationMadeModel: total, patrocinadores (distinct people), count, itens (newest first). */
    private JsonObject donationGroup(Req r, List<Donation> list, boolean made) {
        Set<Long> others = new LinkedHashSet<>();
        double total = 0;
        JsonArray items = new JsonArray();
        for (Donation d : list) {
            total += d.value;
            others.add(made ? d.to : d.from);
            double pairTotal = 0;
            for (Donation e : list) if (e.from == d.from && e.to == d.to) pairTotal += e.value;
            items.add(obj("id", d.id, "created", d.created / 1000, "usuario", person(r, users.get(made ? d.to : d.from), false),
                    "total", pairTotal, "valor", d.value));
        }
        return obj("total", total, "patrocinadores", others.size(), "count", list.size(), "itens", items);
    }

    private double balance(User u) {
        double balance = 0;
        for (Donation d : donations) if (d.to == u.id && !d.redeemed) balance += d.value;
        return balance;
    }

    private Object donationsOfUser(Req r) {
        User me = r.needMe();
        List<Donation> made = new ArrayList<>(), received = new ArrayList<>();
        for (Donation d : donations) {
            if (d.from == me.id) made.add(0, d);
            if (d.to == me.id) received.add(0, d);
        }
        return obj("saldo", balance(me), "disponivel", balance(me), "realizadas", donationGroup(r, made, true),
                "recebidas", donationGroup(r, received, false));
    }

    /** Not in ApiServices: stands for the payment page, recording a donation (valor) to usuario_id. */
    private Object donate(Req r) {
        User me = r.needMe(), to = user(r.requiredId("usuario_id"));
        double value = r.required("valor").matches("\\d{1,9}(\\.\\d+)?") ? Double.parseDouble(r.required("valor")) : 0;
        if (value <= 0) throw new ApiError(400, "The value must be a number above zero.");
        if (to.id == me.id) throw new ApiError(400, "You cannot donate to yourself.");
        if (!to.term) throw new ApiError(409, "This user does not take donations.");
        Donation d = new Donation();
        d.id = nextId("donation");
        d.from = me.id;
        d.to = to.id;
        d.value = value;
        d.created = now();
        donations.add(d);
        return obj("success", true, "id", d.id, "valor", value);
    }

    /** The app shows the message only from a 2xx answer, so a refusal is success=false with HTTP 200. */
    private Object redeem(Req r) {
        User me = r.needMe();
        double balance = balance(me);
        if (balance <= 0) return obj("success", false, "message", "There is nothing to redeem.");
        if (!me.term || me.paymentEmail == null)
            return obj("success", false, "message", "Accept the donation terms and set a PayPal email first.");
        for (Donation d : donations) if (d.to == me.id) d.redeemed = true;
        return obj("success", true, "message", String.format(Locale.US, "%.2f will be sent to %s.", balance, me.paymentEmail));
    }
}
