// Stand-in for the app's own server (its real backend cannot be had): an in-memory HTTP server on 127.0.0.1 that
// answers the requests the app sends. Start: java -cp <classes>:<android-all jar, for org.json> standin.StandInServer <port>
// This file: routing, the shared state, the online config, the web pages, STS tokens, OSS objects and /data files.
// More routes (e.g. the IM side) come from another class with server.route("GET", "^/im/v1/messages$", handler).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final String BUCKET = "mgbottle", NOTICE_USER_ID = "10000";
    static final SecureRandom RANDOM = new SecureRandom();
    /** Last email/mobile auth code per address (static, so tests can read it: lastAuthCode). */
    static final Map<String, String> authCodes = new HashMap<>();

    /** Answers one request: a JSONObject (null means "{}"), a Raw, or throws a Fail. */
    public interface Handler {
        Object handle(Req q) throws Exception;
    }

    /** An error answer: HTTP status and {"error_code", "error_message"}. */
    public static class Fail extends RuntimeException {
        final int status, code;

        public Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A non-JSON answer (files, pages, OSS). */
    public static class Raw {
        final int status;
        final String type;
        final byte[] body;

        public Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** An account and what the server keeps for it; its public profile is `user` (also in `users`). */
    public static class Account {
        public String id, mobile = "", email = "", uuid = "", salt = "", hash, deviceToken = "";
        public String ethnic = "normal";
        public boolean needExamine = true;
        public int dcoins = ImRoutes.START_DCOINS;   // gold coins, spent on gifts
        public int pwVersion, versionCode;
        public long noticesReadAt, likersReadAt, matchesReadAt, visitorsReadAt;
        public JSONObject user;
        public final Map<String, Long> likes = new HashMap<>(), visitors = new HashMap<>(), friends = new HashMap<>();
        public final Map<String, Long> blocks = new HashMap<>();
        public final Set<String> picked = new HashSet<>(), likedBottles = new HashSet<>();
        public final List<Long> picks = new ArrayList<>();
        public final List<JSONObject> notices = new ArrayList<>(), photos = new ArrayList<>();
        public final Map<String, JSONObject> conversations = new LinkedHashMap<>();
    }

    /** One request: path match, query + form/multipart params, uploaded files, the caller. */
    public class Req {
        public final HttpExchange ex;
        public final String method, path;
        public final Map<String, String> params = new HashMap<>(), fileTypes = new HashMap<>(), fileNames = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final byte[] body;
        public Matcher m;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            body = readAll(ex.getRequestBody());
            form(ex.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/form-data")) {
                multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        private void form(String s) throws IOException {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        private void multipart(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split), content = part.substring(split + 4, part.length() - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher type = Pattern.compile("(?i)content-type: *(\\S+)").matcher(head);
                if (!name.find()) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (file.find()) {
                    files.put(name.group(1), bytes);
                    fileNames.put(name.group(1), file.group(1));
                    fileTypes.put(name.group(1), type.find() ? type.group(1) : "application/octet-stream");
                } else {
                    params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        public String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        public boolean has(String key) {
            return params.containsKey(key);
        }

        /** A param, "" when absent. */
        public String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        public String token() {
            String auth = header("Authorization");
            return auth.startsWith("Token ") ? auth.substring(6) : "";
        }

        /** The caller's user id, or null without a valid token. */
        public String optMe() {
            return tokens.get(token());
        }

        /** The caller's user id; 401 without a valid token. */
        public String me() {
            String id = optMe();
            if (id == null) throw new Fail(401, 401, "请先登录");
            return id;
        }

        public Account acc() {
            return accounts.get(me());
        }

        /** This server's own address as the client reached it. */
        public String base() {
            return "http://" + header("Host");
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();   // user id -> account
    public final Map<String, JSONObject> users = new HashMap<>();         // user id -> public profile (notice user too)
    public final Map<String, String> tokens = new HashMap<>();            // access token -> user id
    public final List<JSONObject> bottles = new ArrayList<>(), records = new ArrayList<>();
    final Map<String, JSONObject> attachments = new HashMap<>();
    final Map<String, byte[]> objects = new HashMap<>();
    final Map<String, String> objectTypes = new HashMap<>();
    final Map<String, Long> stsTokens = new HashMap<>();                  // security token -> expiry (ms)
    long nextId = 10001, sequence = 1;                                    // user ids; notice and bottle ids
    private final Map<String, Handler> routes = new LinkedHashMap<>();   // "METHOD regex" -> handler
    private final HttpServer http;

    public StandInServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(0x2E9BF0));
        g.fillRect(0, 0, 96, 96);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        store("system/notice.png", "image/png", png.toByteArray());
        users.put(NOTICE_USER_ID, json("user_id", NOTICE_USER_ID, "nickname", "漂流瓶通知", "avatar", "system/notice.png",
                "gender", 0, "intro", "", "created_at", now()));
        routes();
        AccountRoutes.register(this);
        PeopleRoutes.register(this);
        BottleRoutes.register(this);
        ImRoutes.register(this);
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(Integer.parseInt(args[0])).start();
        System.out.println("stand-in server at http://127.0.0.1:" + args[0] + "/v1/configs");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Adds a route (or replaces the one with the same method and regex). Handlers run one at a time,
     * synchronized on this server; a long poll waits with server.wait(ms), which lets others run, and whoever
     * changes what it waits for calls server.notifyAll().
     */
    public void route(String method, String regex, Handler handler) {
        routes.put(method + " " + regex, handler);
    }

    /** The last auth code made for an email or mobile key (for tests). */
    public static synchronized String lastAuthCode(String address) {
        return authCodes.get(address);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req q = new Req(ex);
            Object result = null;
            boolean found = false;
            for (Map.Entry<String, Handler> r : routes.entrySet()) {
                String[] key = r.getKey().split(" ", 2);
                q.m = Pattern.compile(key[1]).matcher(q.path);
                if (key[0].equals(q.method) && q.m.find()) {
                    found = true;
                    synchronized (this) {
                        result = r.getValue().handle(q);
                    }
                    break;
                }
            }
            if (!found) throw new Fail(404, 404, "not found");
            if (result instanceof Raw) {
                status = ((Raw) result).status;
                type = ((Raw) result).type;
                out = ((Raw) result).body;
            } else {
                out = (result == null ? "{}" : result.toString()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = ("{\"error_code\":" + f.code + ",\"error_message\":" + JSONObject.quote(f.getMessage()) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = ("{\"error_code\":500,\"error_message\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private void routes() {
        route("GET", "^/v1/configs$", q -> {
            String b = q.base();
            return json("api_base_url", b, "data_base_url", b + "/data", "homepage_base_url", b + "/web",
                    "faye_im", json("im_base_url", b + "/faye", "api_base_url", b + "/im"),
                    "oss", json("endpoint", "http://localhost:" + http.getAddress().getPort(), "bucket", BUCKET, "sts_server", b + "/v1/sts", "callback_url", ""),
                    "controls", json("access_rate", 0, "access_rate_force", 0, "ad_banner", 0, "ad_message_banner", 0,
                            "ad_mine_banner", 0, "ad_diy_bar", 0, "chat_limit_day", 0, "chat_limit_hour", 0,
                            "chat_check_taboo", 1, "show_novip", 1, "reg_order", "mobile,email,uuid"));
        });
        route("GET", "^/web/(.+)$", q -> {
            String[] page = PAGES.get(q.m.group(1));
            if (page == null) throw new Fail(404, 404, "not found");
            String html = "<html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head><body><h3>" + page[0]
                    + "</h3><p>" + page[1] + "</p></body></html>";
            return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
        route("GET", "^/v1/sts$", q -> {
            q.me();
            String token = randomHex(32);
            long expiry = System.currentTimeMillis() + 3 * 3600 * 1000L;
            stsTokens.put(token, expiry);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return json("access_key_id", "STS." + randomHex(8), "access_key_secret", randomHex(16), "security_token", token,
                    "expiration", iso.format(new Date(expiry)));
        });
        // The OSS endpoint is this server named "localhost", a domain bound to the bucket: the OSS SDK then puts
        // objects at /<key> (for an IP host it would want a Host header the app does not configure).
        route("PUT", "^/(?!v1/|im/)(.+)$", q -> {
            if (!ossAllowed(q)) return OSS_DENIED;
            store(q.m.group(1), q.header("Content-Type"), q.body);
            q.ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(q.body)).toUpperCase() + "\"");
            q.ex.getResponseHeaders().set("x-oss-request-id", randomHex(12));
            return new Raw(200, "application/xml", new byte[0]);
        });
        route("GET", "^/data/(.+?)(?:!.*)?$", q -> file(q.m.group(1)));
    }

    static final Map<String, String[]> PAGES = new HashMap<>();

    static {
        PAGES.put("agreement.html", new String[]{"用户协议", "使用本应用即表示你同意遵守法律法规，不发布违法、色情、广告或骚扰内容；违规账号将被限制或封禁。"});
        PAGES.put("privacy.html", new String[]{"隐私政策", "我们只保存提供服务所需的资料（账号、资料、位置、上传的图片和语音），不会出售给第三方；你可以随时注销账号。"});
        PAGES.put("help/account", new String[]{"账号帮助", "忘记密码可通过绑定的手机号或邮箱找回；未绑定的账号请先在设置中绑定手机号或邮箱。"});
    }

    static final Raw OSS_DENIED = new Raw(403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>"
            + "InvalidSecurityToken</Code><Message>The security token is not one this server issued.</Message></Error>").getBytes());

    /** OSS requests carry a security token from /v1/sts that has not expired. */
    private boolean ossAllowed(Req q) {
        Long expiry = stsTokens.get(q.header("x-oss-security-token"));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    Raw file(String key) {
        byte[] data = objects.get(key);
        if (data == null) throw new Fail(404, 404, "no such file");
        return new Raw(200, objectTypes.get(key), data);
    }

    void store(String key, String type, byte[] data) {
        objects.put(key, data);
        objectTypes.put(key, type.isEmpty() ? "application/octet-stream" : type);
    }

    // ---- shared helpers ----

    public static JSONObject json(Object... keyValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A number sent as text ("1", "1.0", "946684800"); 0 when empty or not a number. */
    static long num(String s) {
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
    }

    public static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String sha256(String s) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The first account whose field (e.g. a -> a.mobile) equals value, or null. */
    public Account find(Function<Account, String> field, String value) {
        if (value.isEmpty()) return null;
        for (Account a : accounts.values()) if (value.equals(field.apply(a))) return a;
        return null;
    }

    /** A user as viewer sees it: the profile plus liked and distance (km) from viewer's location. */
    public JSONObject view(String id, String viewer) throws Exception {
        JSONObject user = users.get(id);
        if (user == null) throw new Fail(404, 404, "用户不存在");
        JSONObject u = new JSONObject(user.toString());
        Account me = viewer == null ? null : accounts.get(viewer);
        if (me != null) {
            u.put("liked", me.likes.containsKey(id));
            JSONObject a = me.user.optJSONObject("location"), b = u.optJSONObject("location");
            if (a != null && b != null) u.put("distance", km(a.optDouble("latitude"), a.optDouble("longitude"), b));
        }
        return u;
    }

    /** The views of those ids that still name a user. */
    public List<JSONObject> views(Collection<String> ids, String viewer) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (String id : ids) if (users.containsKey(id)) list.add(view(id, viewer));
        return list;
    }

    static double km(double lat, double lng, JSONObject to) {
        double dLat = Math.toRadians(to.optDouble("latitude") - lat), dLng = Math.toRadians(to.optDouble("longitude") - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(to.optDouble("latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
        return Math.round(12742 * Math.asin(Math.sqrt(h)) * 100) / 100.0;
    }

    /**
     * One page from offset (an index, "" = 0); the next offset is "" at the end, unless always is set: the app's
     * loops over notices and conversation settings stop on an empty page, not on an empty offset.
     */
    public static JSONObject page(List<JSONObject> all, String offset, int size, boolean always) throws Exception {
        int from = (int) Math.min(num(offset), all.size()), to = Math.min(all.size(), from + size);
        JSONArray results = new JSONArray();
        for (JSONObject o : all.subList(from, to)) results.put(o);
        return json("results", results, "offset", to < all.size() || always ? String.valueOf(to) : "");
    }

    /** A notice to user `to` from the notice user, about user `about` (may be null). */
    public void notice(String to, String kind, String content, String about) throws Exception {
        Account a = accounts.get(to);
        if (a == null) return;
        JSONObject n = json("id", sequence++, "kind", kind, "content", content, "created_at", now());
        if (about != null) n.put("user", view(about, null));
        a.notices.add(0, n);
    }

    /** Keeps what a write-only request sent (reports, feedback, logs ...). */
    void record(String kind, Req q) throws Exception {
        JSONObject r = json("kind", kind, "from", q.optMe(), "at", now());
        for (Map.Entry<String, String> e : q.params.entrySet()) r.put(e.getKey(), e.getValue());
        records.add(r);
        System.out.println("record " + r);
    }

    static String newKey(String module, String folder, String ext) {
        return (module.isEmpty() ? "misc" : module) + "/" + folder + "/" + UUID.randomUUID() + ext;
    }
}
