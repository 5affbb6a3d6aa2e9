package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.Store.Bad;

import static server.ImServer.ev;
import static server.Store.arr;
import static server.Store.i;
import static server.Store.ids;
import static server.Store.obj;
import static server.Store.s;
import static server.Store.secs;
import static server.Store.val;

/**
 * Web API of the stand-in (not the product's server): every endpoint of the Retrofit interfaces in
 * com.eldanix.base.http.service, answering {"status":1,"msg":"ok","data":...,"time":ms} (status 0 and a message when
 * refused). "data" is what the manager hands on: a list endpoint answers a JSON array (or {"list":[...]} where the
 * caller reads "list"), a bean endpoint the bean's JSON. The caller is the user of header "token" (login token from
 * the IM login, or a web token from api/token/create.html), else form field user_id, else the last IM login.
 * Files: GET /files/{id}/{name}, Range supported; an official account's home page at /files/{acc id}/home.html, and
 * its articles' pages at their mobile_url. Files of stubs/server/www/ (placeholder art, help pages) at their paths.
 * Stand-in only: GET /stub/sms_code?mobile=... -> {code}; GET /stub/sso_token?account=... -> {token}, a web token the
 * sign-in service issues once it has signed the account in.
 */
class HttpApi {
    interface H {
        JsonElement run(R r) throws Exception;
    }

    final Store st;
    final Map<String, H> routes = new LinkedHashMap<>();
    final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<>();
    final File www = new File(new File(StubServer.defaultSeed()).getParentFile(), "www");
    HttpServer srv;
    ExecutorService pool;

    HttpApi(Store st) {
        this.st = st;
        self();
        groups();
        friends();
        files();
        cloud();
        accs();
        work();
        sign();
    }

    void start(int port) throws IOException {
        srv = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        srv.createContext("/", this::serve);
        srv.setExecutor(pool = Executors.newCachedThreadPool());
        srv.start();
    }

    void stop() {
        srv.stop(0);
        pool.shutdownNow();
    }

    // ---- plumbing ----
    class R {
        final Map<String, String> f = new LinkedHashMap<>();
        final List<String> vars = new ArrayList<>();
        final List<Part> files = new ArrayList<>();
        String path, token;
        byte[] body;

        String p(String k) {
            String v = f.get(k);
            return v == null ? "" : v;
        }

        int i(String k) {
            try {
                return (int) Double.parseDouble(p(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        long l(String k) {
            try {
                return (long) Double.parseDouble(p(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String me() {
            if (token != null && st.tokens.containsKey(token)) {
                return st.tokens.get(token);
            }
            if (st.user(p("user_id")) != null) {
                return p("user_id");
            }
            if (st.lastLogin.isEmpty()) {
                throw new Bad(301, "not logged in");
            }
            return st.lastLogin;
        }

        /** All form fields except the named ones, values parsed as JSON where they are JSON. */
        JsonObject fields(String... skip) {
            JsonObject o = new JsonObject();
            for (Entry<String, String> e : f.entrySet()) {
                if (!Arrays.asList(skip).contains(e.getKey())) {
                    o.add(e.getKey(), val(e.getValue()));
                }
            }
            return o;
        }
    }

    static class Part {
        String name, filename;
        byte[] data;
    }

    void on(String paths, H h) {
        for (String p : paths.split(" ")) {
            routes.put(p, h);
        }
    }

    H match(String path, List<String> vars) {
        if (routes.containsKey(path)) {
            return routes.get(path);
        }
        String[] p = path.split("/");
        for (Entry<String, H> e : routes.entrySet()) {
            String[] k = e.getKey().split("/");
            if (!e.getKey().contains("*") || k.length != p.length) {
                continue;
            }
            List<String> v = new ArrayList<>();
            boolean ok = true;
            for (int n = 0; n < k.length && ok; n++) {
                if (k[n].equals("*")) {
                    v.add(p[n]);
                } else {
                    ok = k[n].equals(p[n]);
                }
            }
            if (ok) {
                vars.addAll(v);
                return e.getValue();
            }
        }
        return null;
    }

    void serve(HttpExchange x) throws IOException {
        try {
            // A base address ending in "/" joined with "/a/b" asks for "//a/b", which reads as authority a and path /b.
            String path = ((x.getRequestURI().getAuthority() == null ? "" : x.getRequestURI().getAuthority())
                    + x.getRequestURI().getPath()).replaceFirst("^/+", "");
            File file = new File(www, path);
            if (file.isFile()) {
                reply(x, 200, URLConnection.guessContentTypeFromName(path), Files.readAllBytes(file.toPath()));
                return;
            }
            if (path.startsWith("files/")) {
                download(x, path);
                return;
            }
            if (page(x, path)) {
                return;
            }
            if (new GroupPages(st).serve(x, path)) {
                return;
            }
            R r = new R();
            r.path = path;
            r.token = x.getRequestHeaders().getFirst("token");
            form(r.f, x.getRequestURI().getRawQuery());
            r.body = readAll(x.getRequestBody());
            String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("application/x-www-form-urlencoded")) {
                form(r.f, new String(r.body, StandardCharsets.UTF_8));
            } else if (ct.startsWith("multipart/")) {
                multipart(r, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
            }
            JsonObject out = new JsonObject();
            synchronized (st) {
                try {
                    H h = match(path, r.vars);
                    if (h == null) {
                        throw new Bad(404, "no such endpoint: " + path);
                    }
                    JsonElement d = h.run(r);
                    out.addProperty("status", 1);
                    out.addProperty("msg", "ok");
                    out.add("data", d == null ? new JsonObject() : d);
                } catch (Bad b) {
                    out.addProperty("status", 0);
                    out.addProperty("msg", b.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    out.addProperty("status", 0);
                    out.addProperty("msg", String.valueOf(e));
                }
            }
            out.addProperty("time", Store.now());
            reply(x, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    /**
     * What is fetched as it is, outside the API's envelope: the Discover page (appzone/, the apps as links) and a
     * portal notice block's list_url (portal/notices?gid=..., {"list":[...]} from that block of the portals).
     */
    boolean page(HttpExchange x, String path) throws IOException {
        Map<String, String> q = new HashMap<>();
        form(q, x.getRequestURI().getRawQuery());
        StringBuilder b = new StringBuilder();
        synchronized (st) {
            if (path.startsWith("appzone")) {
                b.append("<html><head><title>Discover</title></head><body><h3>Discover</h3>");
                for (JsonObject a : st.all("apps")) {
                    b.append("<p><a href=\"").append(s(a, "href")).append("\">").append(s(a, "name")).append("</a></p>");
                }
                reply(x, 200, "text/html; charset=utf-8", b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
                return true;
            }
            if (!path.equals("portal/notices")) {
                return false;
            }
            JsonArray list = new JsonArray();
            for (JsonObject p : st.all("portals")) {
                for (JsonElement e : p.getAsJsonObject("detail").getAsJsonArray("showcase")) {
                    if (q.get("gid") != null && q.get("gid").equals(s(e.getAsJsonObject(), "gid"))) {
                        list = e.getAsJsonObject().getAsJsonArray("list");
                    }
                }
            }
            reply(x, 200, "application/json; charset=utf-8", list(list).toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
    }

    static void reply(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream o = x.getResponseBody();
        o.write(b);
        o.close();
    }

    void download(HttpExchange x, String path) throws IOException {
        byte[] b;
        JsonObject acc;
        synchronized (st) {
            b = st.blobs.get(path.split("/")[1]);
            acc = st.get("accs", path.split("/")[1]);
        }
        if (acc != null && path.endsWith("/home.html")) {
            reply(x, 200, "text/html; charset=utf-8", accHome(acc));
            return;
        }
        for (JsonElement e : acc == null ? new JsonArray() : acc.getAsJsonArray("articles")) {
            if (s(e.getAsJsonObject(), "mobile_url").equals("/" + path)) {
                reply(x, 200, "text/html; charset=utf-8", accArticle(e.getAsJsonObject()));
                return;
            }
        }
        if (b == null) {
            reply(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = x.getRequestHeaders().getFirst("Range");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int from = Integer.parseInt(se[0]), to = se[1].isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(se[1]));
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            reply(x, 206, "application/octet-stream", Arrays.copyOfRange(b, from, to + 1));
        } else {
            reply(x, 200, "application/octet-stream", b);
        }
    }

    /** An official account's home page (/files/{acc id}/home.html, its "Home" menu): name, introduction, articles. */
    static byte[] accHome(JsonObject a) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + s(a, "name")
                + "</title></head><body><h1>" + s(a, "name") + "</h1><p>" + s(a, "intro") + "</p>");
        for (JsonElement e : a.getAsJsonArray("articles")) {
            sb.append("<h2>").append(s(e.getAsJsonObject(), "title")).append("</h2><p>").append(s(e.getAsJsonObject(), "intro")).append("</p>");
        }
        return sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An article's page (its mobile_url, under /files/{acc id}/): title, introduction and text. */
    static byte[] accArticle(JsonObject e) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + s(e, "title") + "</title></head><body><h1>"
                + s(e, "title") + "</h1><p>" + s(e, "intro") + "</p><p>" + s(e, "text") + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            o.write(buf, 0, n);
        }
        return o.toByteArray();
    }

    static void form(Map<String, String> f, String q) throws IOException {
        if (q == null || q.isEmpty()) {
            return;
        }
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) {
                f.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int n = from; n <= a.length - b.length; n++) {
            for (int k = 0; k < b.length; k++) {
                if (a[n + k] != b[k]) {
                    continue outer;
                }
            }
            return n;
        }
        return -1;
    }

    static void multipart(R r, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), b = r.body;
        for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
            int start = pos + delim.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) {
                break;
            }
            int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delim, head + 4);
            String h = new String(b, start, head - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = attr(h, "name");
            p.filename = attr(h, "filename");
            p.data = Arrays.copyOfRange(b, head + 4, next - 2);
            if (p.filename != null) {
                r.files.add(p);
            } else {
                r.f.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static String attr(String h, String k) {
        int n = h.indexOf(" " + k + "=\"");
        if (n < 0) {
            n = h.indexOf(";" + k + "=\"");
        }
        if (n < 0) {
            return null;
        }
        n += k.length() + 3;
        return h.substring(n, h.indexOf('"', n));
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Stores bytes; returns the file record {id,name,size,md5,url}. */
    JsonObject putBlob(String name, byte[] b) throws Exception {
        String id = st.newId("f");
        st.blobs.put(id, b);
        return st.add("files", obj("id", id, "name", name, "size", b.length, "md5", md5(b),
                "url", "/files/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")));
    }

    static String day(long secs, String fmt) {
        return new SimpleDateFormat(fmt).format(new Date(secs * 1000));
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    JsonArray filter(String table, java.util.function.Predicate<JsonObject> p) {
        JsonArray a = new JsonArray();
        for (JsonObject o : st.all(table)) {
            if (p.test(o)) {
                a.add(o);
            }
        }
        return a;
    }

    static JsonArray page(JsonArray a, int page, int size) {
        JsonArray r = new JsonArray();
        int from = Math.max(page, 1) * size - size;
        for (int n = from; n < a.size() && n < from + size; n++) {
            r.add(a.get(n));
        }
        return r;
    }

    /** Apps as a portal shows them: icon and a mobile target, as in the seed's showcase lists. */
    static JsonArray portalApps(JsonArray a) {
        JsonArray r = new JsonArray();
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("icon", s(o, "list_icon"));
            o.addProperty("mobile_target_url", s(o, "href"));
            o.addProperty("mobile_target_type", 1);
            r.add(o);
        }
        return r;
    }

    static JsonArray reversed(JsonArray a) {
        JsonArray r = new JsonArray();
        for (int n = a.size() - 1; n >= 0; n--) {
            r.add(a.get(n));
        }
        return r;
    }

    static boolean has(JsonObject o, String k, String v) {
        return o.has(k) && ids(s(o, k)).contains(v);
    }

    JsonObject list(JsonArray a) {
        return obj("list", a);
    }

    /** An app-session message (ctype 3) and inbox entry for each user, with a QDAppItem card as extdata. */
    void appNotice(String fromName, String mType, String mId, String title, String text, List<String> users) {
        appNotice(fromName, mType, mId, title, text, users, "");
    }

    /** The same, its card opening url. The message comes from the app of its kind, so it has its own app session. */
    void appNotice(String fromName, String mType, String mId, String title, String text, List<String> users, String url) {
        JsonObject item = obj("target", obj("url", url), "header", arr(Collections.singletonList(obj("title", title))),
                "body", arr(Collections.singletonList(obj("label", fromName, "title", text))));
        String ext = b64(item.toString());
        for (String u : users) {
            st.add("inbox", "gid", obj("user_id", u, "m_type", mType, "m_id", mId, "title", title, "status", 1,
                    "create_time", secs(), "msg", obj("body", obj("subject", title, "text", text, "extdata", ext)).toString()));
        }
        String app = mType;
        for (JsonObject a : st.all("apps")) {
            if (mType.equals(s(a, "code")) || mType.equals(s(a, "addon"))) {
                app = s(a, "name");
            }
        }
        for (JsonObject m : st.all("modules")) {
            if (mType.equals(s(m, "id"))) {
                app = s(m, "name");
            }
        }
        st.im.system(mType, app, 3, "", "custom", title, text, ext, users);
    }

    // ---- QDSelfService ----
    void self() {
        on("stub/sms_code", r -> obj("code", String.valueOf(st.smsCodes.get(r.p("mobile")))));
        on("stub/sso_token", r -> {
            JsonObject u = st.userByLogin(r.p("account"));
            if (u == null) {
                throw new Bad(202, "no such account");
            }
            String token = "sso" + java.util.UUID.randomUUID().toString().replace("-", "");
            st.webTokens.put(token, s(u, "id"));
            return obj("token", token);
        });
        on("api/users/set.html", r -> {
            JsonObject u = st.need("users", r.me());
            for (Entry<String, JsonElement> e : r.fields("user_id", "id", "account", "password").entrySet()) {
                u.add(e.getKey(), e.getValue());
            }
            java.util.Set<String> to = new java.util.HashSet<>(st.friendIds(s(u, "id")));
            for (JsonObject g : st.all("groups")) {
                if (st.isMember(g, s(u, "id"))) {
                    to.addAll(st.memberIds(g));
                }
            }
            st.im.pushAll(to, "", ev("userInfoChange", "account", s(u, "id")));
            return st.userJson(u);
        });
        on("api/users/set_pwd.html", r -> {
            JsonObject u = st.need("users", r.me());
            if (!Store.plainPwd(r.p("old_pwd")).equals(s(u, "password"))) {
                throw new Bad(208, "the old password is wrong");
            }
            u.addProperty("password", Store.plainPwd(r.p("pwd")));
            u.addProperty("firstlogin", 0);
            return null;
        });
        on("api/users/set_conversion.html", r -> {
            String me = r.me();
            JsonObject f = r.fields("user_id", "t_update");
            if (f.has("user_conversion") && f.get("user_conversion").isJsonObject()) {
                for (Entry<String, JsonElement> e : f.remove("user_conversion").getAsJsonObject().entrySet()) {
                    f.add(e.getKey(), e.getValue());
                }
            }
            String key = me + "/" + s(f, "conversion_id");
            JsonObject c = st.get("conversations", key);
            if (c == null) {
                c = st.add("conversations", obj("id", key, "user_id", me, "conversion_id", s(f, "conversion_id"),
                        "conversion_type", 0, "is_top", 0, "no_disturbing_style", 0, "background", ""));
            }
            for (Entry<String, JsonElement> e : f.entrySet()) {
                c.add(e.getKey(), e.getValue());
            }
            return c;
        });
        on("api/users/get_conversion.html", r -> {
            String me = r.me();
            return filter("conversations", c -> me.equals(s(c, "user_id")));
        });
        on("api/sign", r -> st.add("signs", withTime(r.fields(), "user_id", r.me())));
        on("api/sign/users/* api/sign/notifiers/*", r -> {
            boolean mine = r.path.contains("/users/");
            String u = r.vars.get(0);
            // the field signs stored by sign_save, the user's own or those reported to the user
            return list(filter("ksigns", x -> mine ? u.equals(s(x, "user_id")) : has(x, "recv", u)));
        });
        on("api/meeting", r -> {
            String me = r.me();
            JsonObject m = withTime(r.fields(), "create_uid", me);
            m.add("creator", obj("id", me, "name", st.name(me)));
            return st.add("meetings", m);
        });
        on("addon_meeting/api/read.html", r -> st.need("meetings", r.p("meeting_id")));
        on("addon_meeting/api/index.html", r -> {
            String me = r.me();
            JsonArray a = filter("meetings", m -> (me.equals(s(m, "create_uid")) || has(m, "members", me))
                    && (r.i("status") != 1 || i(m, "end_time") == 0 || i(m, "end_time") >= secs()));
            // a room booking (QDMeetingCreateActivity) is a meeting of its booker and attendees
            for (JsonElement e : filter("bookings", b -> (me.equals(s(b, "create_uid")) || has(b, "members", me))
                    && (r.i("status") != 1 || b.get("end_time").getAsLong() >= secs()))) {
                JsonObject b = e.getAsJsonObject();
                a.add(obj("id", s(b, "id"), "title", s(b, "title"), "creator", obj("id", s(b, "create_uid"), "name", s(b, "create_uname")),
                        "start_time", b.get("begin_time").getAsLong(), "end_time", b.get("end_time").getAsLong()));
            }
            return list(a);
        });
        on("api/*/users/set_notification.html", r -> {
            JsonObject u = st.need("users", st.user(r.p("account")) != null ? r.p("account") : r.me());
            for (Entry<String, JsonElement> e : r.fields("account").entrySet()) {
                u.add(e.getKey(), e.getValue());
            }
            return null;
        });
        on("api/users/get_portal.html", r -> {
            String me = r.me();
            JsonArray a = new JsonArray();
            for (JsonObject p : st.all("portals")) {
                if (has(p, "users", me)) {
                    a.add(obj("id", s(p, "id"), "name", s(p, "name"), "org_id", s(p, "org_id")));
                }
            }
            return a;
        });
        on("api/portal/get.html", r -> {
            String me = r.me();
            JsonObject d = st.need("portals", r.p("portal_id")).getAsJsonObject("detail").deepCopy();
            for (JsonElement e : d.getAsJsonArray("showcase")) {
                JsonObject c = st.get("showcases", me + "/" + s(e.getAsJsonObject(), "gid"));
                if (c == null) {
                    continue;
                }
                List<String> codes = ids(s(c, "value"));
                e.getAsJsonObject().add("list", portalApps(filter("apps", a -> codes.contains(s(a, "code")))));
            }
            return d;
        });
        on("api/portal/set_custom_showcase.html", r -> st.add("showcases",
                obj("id", r.me() + "/" + r.p("showcase_id"), "value", r.p("value"))));
        on("api/portal/app_list.html", r -> portalApps(arr(st.all("apps"))));
        on("api/users/get_apps.html", r -> arr(st.all("apps")));
        on("api/users/get_resource.html", r -> {
            JsonObject res = st.seed.getAsJsonObject("resources"), o = new JsonObject();
            o.add("user_fields", res.get("user_fields"));
            for (String g : ids(r.p("resources").isEmpty() ? "[\"configs\",\"emots\"]" : r.p("resources"))) {
                if (g.equals("configs")) {
                    JsonObject c = st.seed.getAsJsonObject("config").deepCopy();
                    c.addProperty("client_ext", c.get("client_ext").toString());
                    o.add("configs", c);
                } else if (res.has(g)) {
                    o.add(g, res.get(g));
                }
            }
            return o;
        });
        on("api/common/package.html", r -> st.seed.get("upgrade"));
        on("api/message/send_custom.html", r -> {
            String from = st.user(r.p("sender")) != null ? r.p("sender") : r.me();
            List<String> to = ids(r.p("recver"));
            JsonObject ext = obj("type", r.p("type").isEmpty() ? "link" : r.p("type"), "style", "", "data", r.fields("sender", "recver", "type"));
            for (String u : to) {
                JsonObject m = obj("msgId", java.util.UUID.randomUUID().toString(), "type", "custom", "ctype", 0,
                        "receiverAccount", u, "receiverName", st.name(u), "subject", r.p("title"), "text", r.p("desc"),
                        "extData", ext.toString());
                st.im.deliver(from, st.name(from), m, Collections.singletonList(u));
            }
            return obj("count", to.size());
        });
        on("api/token/create.html", r -> {
            String token = "wt" + java.util.UUID.randomUUID().toString().replace("-", "");
            st.tokens.put(token, r.me());
            return obj("token", token, "expire_time", secs() + 7200);
        });
        on("api/chat/get.html", r -> {
            JsonObject o = new JsonObject(), g = st.get("groups", r.p("target_id"));
            if (g != null) {
                o.add("msg_top_list", tops(g));
            }
            for (JsonObject m : st.all("media")) {
                if (s(m, "target_id").equals(r.p("target_id")) && i(m, "closed") == 0) {
                    o.add("media", m);
                }
            }
            return o;
        });
        on("api/analyse/log_app.html", r -> {
            JsonObject v = st.get("app_visits", r.p("app_id"));
            if (v == null) {
                v = st.add("app_visits", obj("id", r.p("app_id"), "app_name", r.p("app_name"), "count", 0));
            }
            v.addProperty("count", i(v, "count") + 1);
            return v;
        });
        on("api/users/search_email.html", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject u : st.all("users")) {
                if (!s(u, "email").isEmpty() && s(u, "email").contains(r.p("key"))) {
                    a.add(obj("id", s(u, "id"), "name", s(u, "name"), "email", s(u, "email")));
                }
            }
            return list(a);
        });
        on("api/statistics/sensitive_word", r -> st.add("sensitive_reports", withTime(r.fields(), "user_id", r.me())));
        // audio/video rooms: users[].status 0 invited, 1 in the call, 2 rejected, 3 left
        on("api/medianew/bind.html", r -> obj("md_id", "sip_" + r.p("im_id"), "md_server", s(st.seed, "media_server")));
        on("api/medianew/unbind.html", r -> null);
        on("api/medianew/create_media.html api/media/create_room.html", r -> {
            String me = r.me();
            JsonObject m = r.fields("members");
            m.addProperty("md_room_id", st.newId("room"));
            m.addProperty("md_server", s(st.seed, "media_server"));
            m.addProperty("mobile_url", s(st.seed, "media_server") + "/av/?rd=" + s(m, "md_room_id"));
            m.addProperty("create_mid", "sip_" + me);
            m.addProperty("create_uid", me);
            m.addProperty("create_uname", st.name(me));
            m.addProperty("closed", 0);
            m.add("users", new JsonArray());
            st.add("media", m);
            roomUser(m, me, 1);
            for (String u : ids(r.p("members"))) {
                if (!u.equals(me)) {
                    roomUser(m, u, 0);
                }
            }
            roomEvent(m, "MeetReq", me);
            return m;
        });
        on("api/medianew/create_p2p.html", r -> {
            String me = r.p("from_im_id").isEmpty() ? r.me() : r.p("from_im_id");
            JsonObject m = obj("md_room_id", st.newId("room"), "md_server", s(st.seed, "media_server"), "create_mid", "sip_" + me,
                    "create_uid", me, "create_uname", st.name(me), "room_type", r.i("room_type"), "target_type", "user",
                    "target_id", r.p("to_im_id"), "closed", 0, "users", new JsonArray());
            st.add("media", m);
            roomUser(m, me, 1);
            roomUser(m, r.p("to_im_id"), 0);
            roomEvent(m, "MeetReq", me);
            return m;
        });
        on("api/media2/invite_media.html", r -> {
            JsonObject m = st.need("media", r.p("room_id"));
            for (String u : ids(r.p("members"))) {
                roomUser(m, u, 0);
            }
            roomEvent(m, "MeetReq", r.me());
            return m;
        });
        on("api/medianew/agree_media.html api/medianew/join_media.html", r -> roomChange(r, 1, "JoinedNotify"));
        on("api/medianew/reject_media.html", r -> roomChange(r, 2, "RejectNotify"));
        on("api/medianew/exit_media.html", r -> roomChange(r, 3, "LeavedNotify"));
    }

    JsonObject withTime(JsonObject o, String userKey, String uid) {
        if (s(o, userKey).isEmpty()) {
            o.addProperty(userKey, uid);
        }
        o.addProperty("create_time", secs());
        return o;
    }

    void roomUser(JsonObject m, String uid, int status) {
        st.userEntry(m.getAsJsonArray("users"), uid, "status", status);
    }

    void roomEvent(JsonObject m, String cmdName, String except) {
        int n = 0;
        List<String> all = new ArrayList<>();
        for (JsonElement e : m.getAsJsonArray("users")) {
            all.add(s(e.getAsJsonObject(), "id"));
            if (i(e.getAsJsonObject(), "status") == 1) {
                n++;
            }
        }
        m.addProperty("onlinecount", n);
        for (String u : all) {
            if (!u.equals(except)) {
                st.im.push(u, ev("meetingReceive", "cmdName", cmdName, "body", m.toString()), false);
            }
        }
    }

    JsonObject roomChange(R r, int status, String cmdName) {
        JsonObject m = st.need("media", r.p("room_id"));
        String u = st.user(r.p("user_id")) != null ? r.p("user_id") : r.me();
        roomUser(m, u, status);
        roomEvent(m, cmdName, u);
        if (i(m, "onlinecount") == 0) {
            m.addProperty("closed", 1);
            roomEvent(m, "MeetClose", "");
        }
        return m;
    }

    // ---- QDGroupService ----
    JsonArray tops(JsonObject g) {
        if (!g.has("tops")) {
            g.add("tops", new JsonArray());
        }
        return g.getAsJsonArray("tops");
    }

    JsonObject addMember(JsonObject g, String uid, int role) {
        if (st.user(uid) == null || st.isMember(g, uid)) {
            return null;
        }
        JsonObject m = obj("role", role);
        Store.initMember(m);
        st.members(g).add(uid, m);
        return st.memberJson(g, uid);
    }

    /** A group's notify message; users (those added or removed) and the members go as "id;name|id;name", as QDChatAdapter reads. */
    void groupNotify(JsonObject g, String optype, String by, List<String> users, JsonObject c) {
        for (Entry<String, JsonElement> e : obj("optype", optype, "operaid", by, "operaname", st.name(by), "name", s(g, "name"), "id", s(g, "id"),
                "data", obj("gid", s(g, "id")), "userinfo", userInfo(users), "memberinfo", userInfo(st.memberIds(g)),
                "user_count", st.memberIds(g).size()).entrySet()) {
            c.add(e.getKey(), e.getValue());
        }
        st.im.system(by, st.name(by), 1, s(g, "id"), "notify", optype, c.toString(), "", st.memberIds(g));
    }

    String userInfo(List<String> uids) {
        StringBuilder b = new StringBuilder();
        for (String u : uids) {
            b.append(b.length() == 0 ? "" : "|").append(u).append(';').append(st.name(u));
        }
        return b.toString();
    }

    void toMembers(JsonObject g, JsonObject ev) {
        st.im.pushAll(st.memberIds(g), "", ev);
    }

    JsonArray added(JsonObject g, String by, List<String> uids) {
        JsonArray a = new JsonArray();
        List<String> joined = new ArrayList<>();
        for (String u : uids) {
            JsonObject m = addMember(g, u, 0);
            if (m == null) {
                continue;
            }
            a.add(m);
            joined.add(u);
        }
        if (a.size() > 0) {
            toMembers(g, ev("memberJoined", "groupId", s(g, "id"), "members", a));
            groupNotify(g, "group_joinuser", by, joined, new JsonObject());
        }
        return a;
    }

    void removed(JsonObject g, String by, List<String> uids) {
        List<String> gone = new ArrayList<>();
        for (String u : uids) {
            if (st.members(g).remove(u) != null) {
                gone.add(u);
            }
        }
        JsonArray accounts = arr(jsonIds(gone));
        if (accounts.size() == 0) {
            return;
        }
        JsonObject e = ev("memberRemoved", "groupId", s(g, "id"), "accounts", accounts);
        for (JsonElement u : accounts) {
            st.im.push(u.getAsString(), e, true);
        }
        toMembers(g, e);
        if (st.members(g).size() == 0) {
            st.t("groups").remove(s(g, "id"));
        } else {
            groupNotify(g, "group_removeuser", by, gone, new JsonObject());
        }
    }

    static JsonObject withGid(JsonObject g) {
        g.addProperty("gid", s(g, "id"));
        return g;
    }

    JsonObject setGroup(R r, JsonObject f) {
        JsonObject g = st.need("groups", r.p("group_id"));
        for (Entry<String, JsonElement> e : f.entrySet()) {
            g.add(e.getKey(), e.getValue());
        }
        toMembers(g, ev("updateGroupInfo", "groupId", s(g, "id"), "group", st.groupJson(g, false)));
        if (f.has("is_mute")) {
            toMembers(g, ev("muteChange", "groupId", s(g, "id"), "mute", i(g, "is_mute")));
        }
        return st.groupJson(g, false);
    }

    JsonObject muteMember(JsonObject g, String uid, int expire) {
        JsonObject m = st.members(g).getAsJsonObject(uid);
        if (m == null) {
            throw new Bad(404, uid + " is not a member");
        }
        m.addProperty("mute_expire", expire);
        m.addProperty("is_mute", expire != 0 ? 1 : 0);
        toMembers(g, ev("memberMuteChange", "groupId", s(g, "id"), "accounts", arr(Collections.singletonList(new JsonPrimitive(uid))), "mute", i(m, "is_mute")));
        return st.memberJson(g, uid);
    }

    JsonObject apply(int type, String from, String target, String text) {
        JsonObject g = type == 1 ? st.need("groups", target) : null;
        JsonObject u = st.need("users", from);
        return st.add("applies", "applyId", obj("id", from, "targetId", target, "name", s(u, "name"), "validation", text,
                "extData", g != null ? s(g, "name") : s(u, "avatar"), "type", type, "status", 0, "createTime", Store.now()));
    }

    void groups() {
        on("api/groups/list.html", r -> {
            String me = r.me();
            JsonArray a = new JsonArray();
            for (JsonObject g : st.all("groups")) {
                if (st.isMember(g, me)) {
                    a.add(st.groupJson(g, true));
                }
            }
            return a;
        });
        on("api/groups/get.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id")), o = st.groupJson(g, true);
            o.add("msg_top_list", tops(g));
            return o;
        });
        on("api/groups/create.html", r -> {
            String owner = st.user(r.p("owner")) != null ? r.p("owner") : r.me();
            JsonObject g = obj("name", r.p("name"), "avatar", r.p("avatar"), "owner", owner, "description", r.p("description"),
                    "type", r.i("type"), "flag", 0, "invite_type", 0, "is_mute", 0, "is_public", 0, "is_request", 0,
                    "enable_imrobot", 0, "target_info", r.p("target_info"), "create_time", secs(), "members", new JsonObject());
            addMember(g, owner, 1);
            st.add("groups", g);
            added(g, owner, ids(r.p("members")));
            return st.groupJson(g, true);
        });
        on("api/groups/delete.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id"));
            toMembers(g, ev("memberRemoved", "groupId", s(g, "id"), "accounts", arr(jsonIds(st.memberIds(g)))));
            st.t("groups").remove(s(g, "id"));
            return null;
        });
        on("api/groups/leave.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id"));
            String u = r.p("user_id");
            removed(g, u, Collections.singletonList(u));
            if (u.equals(s(g, "owner")) && st.members(g).size() > 0) {
                String next = st.memberIds(g).get(0);
                st.members(g).getAsJsonObject(next).addProperty("role", 1);
                g.addProperty("owner", next);
                toMembers(g, ev("ownerChange", "groupId", s(g, "id"), "ownerId", next));
            }
            return null;
        });
        on("api/groups/add_member.html", r -> added(st.need("groups", r.p("group_id")),
                st.user(r.p("user_id")) != null ? r.p("user_id") : r.me(), ids(r.p("members"))));
        on("api/groups/remove_member.html", r -> {
            removed(st.need("groups", r.p("group_id")), r.me(), ids(r.p("members")));
            return null;
        });
        on("api/groups/file_list.html", r -> reversed(filter("gfiles", f -> s(f, "group_id").equals(r.p("group_id")))));
        on("api/groups/file_delete.html", r -> st.t("gfiles").remove(r.p("file_id")));
        on("api/groups/notice_add.html", r -> {
            String me = r.me();
            // The members hear of it as a notify message (extData group_createnotice): the chat's notice bar, the settings.
            JsonObject g = st.need("groups", r.p("group_id"));
            st.im.system(me, st.name(me), 1, s(g, "id"), "notify", r.p("notice"), "", "group_createnotice", st.memberIds(g));
            return st.add("notices", obj("group_id", r.p("group_id"), "notice", r.p("notice"), "is_top", r.i("is_top"),
                    "create_uid", me, "create_uname", st.name(me), "create_time", secs()));
        });
        on("api/groups/notice_list.html", r -> reversed(filter("notices", n -> s(n, "group_id").equals(r.p("group_id")))));
        on("api/groups/notice_delete.html", r -> st.t("notices").remove(r.p("notice_id")));
        on("api/groups/search_inner.html api/groups/search.html", r -> {
            String me = r.me();
            boolean inner = r.path.endsWith("inner.html");
            JsonArray a = new JsonArray();
            for (JsonObject g : st.all("groups")) {
                if (s(g, "name").toLowerCase().contains(r.p("key").toLowerCase()) && (i(g, "is_public") == 1 || inner && st.isMember(g, me))) {
                    a.add(withGid(st.groupJson(g, false)));
                }
            }
            return inner ? (r.i("top") > 0 ? page(a, 1, r.i("top")) : a) : page(a, r.i("page"), 20);
        });
        on("api/groups/fileview_save.html", r -> {
            String me = r.me();
            return st.add("fileviews", obj("id", r.p("file_id") + "/" + me, "file_id", r.p("file_id"), "group_id", r.p("group_id"),
                    "msgid", r.p("msgid"), "user_id", me, "name", st.name(me), "time", secs()));
        });
        on("api/groups/fileview_list.html", r -> filter("fileviews", v -> s(v, "file_id").equals(r.p("file_id"))));
        on("api/groups/set.html api/*/groups/set.html", r -> setGroup(r, r.fields("group_id", "user_id", "account")));
        on("api/groups/set_member.html api/*/groups/set_member.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id"));
            String u = r.f.containsKey("account") ? r.p("account") : r.p("user_id");
            if (r.f.containsKey("mute_expire")) {
                muteMember(g, u, r.i("mute_expire"));
            }
            JsonObject m = st.members(g).getAsJsonObject(u);
            if (m == null) {
                throw new Bad(404, u + " is not a member");
            }
            for (Entry<String, JsonElement> e : r.fields("group_id", "user_id", "account", "mute_expire").entrySet()) {
                m.add(e.getKey(), e.getValue());
            }
            if (r.f.containsKey("nickname")) {
                toMembers(g, ev("updateNickName", "groupId", s(g, "id"), "account", u, "nickName", r.p("nickname")));
            }
            return st.memberJson(g, u);
        });
        on("api/groups/request.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id"));
            if (i(g, "is_request") == 0) {
                return obj("joined", added(g, r.p("user_id"), Collections.singletonList(r.p("user_id"))).size());
            }
            JsonObject a = apply(1, r.p("user_id"), s(g, "id"), r.p("request_reason"));
            for (String u : st.memberIds(g)) {
                if (st.isAdmin(g, u)) {
                    st.im.push(u, ev("apply", "apply", a), true);
                }
            }
            return obj("joined", 0);
        });
        on("api/groups/deal_request.html", r -> {
            JsonObject a = pending(1, r.p("user_id"), r.p("group_id"));
            a.addProperty("status", r.i("deal_status"));
            if (r.i("deal_status") == 1) {
                added(st.need("groups", r.p("group_id")), r.p("deal_user_id"), Collections.singletonList(r.p("user_id")));
            }
            st.im.push(r.p("user_id"), ev("apply", "apply", a), true);
            return null;
        });
        on("api/*/groups/set_block.html api/*/groups/remove_block.html", r -> muteMember(st.need("groups", r.p("group_id")),
                r.p("block_account"), r.path.endsWith("set_block.html") ? 1 : 0));
        on("api/*/groups/get_block.html api/groups/get_mute.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id"));
            JsonArray a = new JsonArray();
            for (String u : st.memberIds(g)) {
                if (i(st.members(g).getAsJsonObject(u), "is_mute") == 1) {
                    a.add(st.memberJson(g, u));
                }
            }
            return a;
        });
        on("api/groups/msg_set_top.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id"));
            JsonArray t = tops(g), n = new JsonArray();
            if (r.i("is_top") == 1) {
                n.add(obj("msg_id", r.p("msg_id"), "msg_data", val(r.p("msg_data"))));
            }
            for (JsonElement e : t) {
                if (!s(e.getAsJsonObject(), "msg_id").equals(r.p("msg_id"))) {
                    n.add(e);
                }
            }
            g.add("tops", n);
            toMembers(g, ev("messageSetTopOrUnTop", "chatId", s(g, "id")));
            return list(n);
        });
        on("api/groups/msg_top_sort.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id"));
            JsonArray n = new JsonArray();
            for (String id : ids(r.p("msgs"))) {
                for (JsonElement e : tops(g)) {
                    if (s(e.getAsJsonObject(), "msg_id").equals(id)) {
                        n.add(e);
                    }
                }
            }
            g.add("tops", n);
            toMembers(g, ev("messageSetTopOrUnTop", "chatId", s(g, "id")));
            return list(n);
        });
        on("api/groups/set_manager.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id"));
            int role = r.i("role") == 0 ? 0 : 2;
            for (String u : ids(r.p("manager"))) {
                JsonObject m = st.members(g).getAsJsonObject(u);
                if (m == null || i(m, "role") == 1) {
                    continue;
                }
                m.addProperty("role", role);
                toMembers(g, ev("managerChange", "groupId", s(g, "id"), "account", u, "role", role));
            }
            return null;
        });
        on("api/groups/set_owner.html", r -> {
            JsonObject g = st.need("groups", r.p("group_id"));
            String u = r.p("owner");
            if (!st.isMember(g, u)) {
                throw new Bad(404, u + " is not a member");
            }
            if (st.isMember(g, s(g, "owner"))) {
                st.members(g).getAsJsonObject(s(g, "owner")).addProperty("role", 0);
            }
            st.members(g).getAsJsonObject(u).addProperty("role", 1);
            g.addProperty("owner", u);
            toMembers(g, ev("ownerChange", "groupId", s(g, "id"), "ownerId", u));
            return st.groupJson(g, false);
        });
        on("api/groups/get_targetgroup.html", r -> {
            String me = r.me();
            JsonObject q = r.body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray a = new JsonArray();
            outer:
            for (JsonObject g : st.all("groups")) {
                if (!st.isMember(g, me)) {
                    continue;
                }
                for (Entry<String, JsonElement> e : q.entrySet()) {
                    if (g.has(e.getKey()) && !s(g, e.getKey()).equals(s(q, e.getKey()))) {
                        continue outer;
                    }
                }
                a.add(st.groupJson(g, false));
            }
            return a;
        });
    }

    static List<JsonElement> jsonIds(List<String> ids) {
        List<JsonElement> l = new ArrayList<>();
        for (String s : ids) {
            l.add(new JsonPrimitive(s));
        }
        return l;
    }

    JsonObject pending(int type, String a, String b) {
        for (JsonObject x : st.all("applies")) {
            if (i(x, "type") == type && i(x, "status") == 0
                    && (s(x, "id").equals(a) && s(x, "targetId").equals(b) || s(x, "id").equals(b) && s(x, "targetId").equals(a))) {
                return x;
            }
        }
        throw new Bad(404, "no pending application");
    }

    // ---- QDFriendService ----
    JsonObject tagJson(JsonObject t, boolean full) {
        JsonObject o = obj("gid", s(t, "gid"), "title", s(t, "title"), "count", t.getAsJsonArray("members").size());
        if (!full) {
            o.add("members", t.get("members"));
        } else {
            JsonArray a = new JsonArray();
            for (JsonElement e : t.getAsJsonArray("members")) {
                JsonObject u = st.user(e.getAsString());
                if (u != null) {
                    a.add(st.friendJson(s(t, "user_id"), u));
                }
            }
            o.add("members", a);
        }
        return o;
    }

    JsonArray blocks(JsonObject u) {
        if (!u.has("blocks")) {
            u.add("blocks", new JsonArray());
        }
        return u.getAsJsonArray("blocks");
    }

    JsonArray searchUsers(String me, String key, String org, int page) {
        JsonArray a = new JsonArray();
        String k = key.toLowerCase();
        for (JsonObject u : st.all("users")) {
            String hay = (s(u, "name") + " " + s(u, "account") + " " + s(u, "mobile") + " " + s(u, "email") + " " + s(u, "name_sp")).toLowerCase();
            if (hay.contains(k) && (org.isEmpty() || org.equals(st.orgId(u)))) {
                a.add(st.friendJson(me, u));
            }
        }
        return page(a, page, 20);
    }

    void friends() {
        on("api/linkmans/list.html", r -> {
            String me = r.me();
            JsonArray a = new JsonArray();
            for (String id : st.friendIds(me)) {
                a.add(st.friendJson(me, st.user(id)));
            }
            return a;
        });
        on("api/linkmans/delete.html", r -> {
            String me = r.me(), o = r.p("linkman_user_id");
            st.t("linkmans").remove(me + "_" + o);
            st.t("linkmans").remove(o + "_" + me);
            st.im.push(me, ev("contactRefresh"), true);
            st.im.push(o, ev("contactRefresh"), true);
            return null;
        });
        on("api/linkmans/request.html", r -> {
            String me = r.me(), o = r.p("linkman_user_id");
            st.need("users", o);
            if (st.friends(me, o)) {
                throw new Bad(400, "already friends");
            }
            JsonObject a = apply(0, me, o, r.p("request_reason"));
            a.addProperty("remark", r.p("request_remark"));
            st.im.push(o, ev("apply", "apply", a), true);
            return null;
        });
        on("api/linkmans/deal_request.html", r -> {
            String a = r.p("user_id"), b = r.p("linkman_user_id");
            JsonObject x = pending(0, a, b);
            x.addProperty("status", r.i("deal_status"));
            if (r.i("deal_status") == 1) {
                st.befriend(a, b);
            }
            st.im.push(s(x, "id"), ev("apply", "apply", x), true);
            st.im.push(a, ev("contactRefresh"), true);
            st.im.push(b, ev("contactRefresh"), true);
            return null;
        });
        on("api/linkmans/tag_add.html", r -> tagJson(st.add("tags", "gid", obj("user_id", r.me(), "title", r.p("title"),
                "members", arr(jsonIds(ids(r.p("members")))))), false));
        on("api/linkmans/tag_set.html", r -> {
            JsonObject t = st.need("tags", r.p("tag_id"));
            t.addProperty("title", r.p("title"));
            return tagJson(t, false);
        });
        on("api/linkmans/tag_list.html", r -> {
            String me = r.me();
            JsonArray a = new JsonArray();
            for (JsonObject t : st.all("tags")) {
                if (me.equals(s(t, "user_id"))) {
                    a.add(tagJson(t, false));
                }
            }
            return a;
        });
        on("api/linkmans/tag.html", r -> tagJson(st.need("tags", r.p("tag_id")), true));
        on("api/linkmans/tag_delete.html", r -> st.t("tags").remove(r.p("tag_id")));
        on("api/linkmans/tag_user_add.html api/linkmans/tag_user_delete.html", r -> {
            JsonObject t = st.need("tags", r.p("tag_id"));
            List<String> m = new ArrayList<>(ids(s(t, "members")));
            m.removeAll(ids(r.p("members")));
            if (r.path.endsWith("add.html")) {
                m.addAll(ids(r.p("members")));
            }
            t.add("members", arr(jsonIds(m)));
            return tagJson(t, false);
        });
        on("api/users/search.html", r -> searchUsers(r.me(), r.p("key"), r.p("org_id"), r.i("page")));
        on("api/users/search_inner.html", r -> {
            String me = r.me();
            return searchUsers(me, r.p("key"), st.orgId(st.user(me)), r.i("page"));
        });
        on("api/linkmans/set.html", r -> {
            String me = r.me();
            JsonObject l = st.need("linkmans", me + "_" + r.p("linkman_user_id"));
            for (Entry<String, JsonElement> e : r.fields("user_id", "linkman_user_id", "id").entrySet()) {
                l.add(e.getKey(), e.getValue());
            }
            if (l.has("remark")) {
                l.add("nickname", l.get("remark"));
            }
            return st.friendJson(me, st.user(r.p("linkman_user_id")));
        });
        on("api/users/set_block.html", r -> {
            JsonArray b = blocks(st.need("users", r.me()));
            JsonPrimitive o = new JsonPrimitive(st.need("users", r.p("block_user_id")).get("id").getAsString());
            if (!b.contains(o)) {
                b.add(o);
            }
            return null;
        });
        on("api/users/remove_block.html", r -> {
            blocks(st.need("users", r.me())).remove(new JsonPrimitive(r.p("block_user_id")));
            return null;
        });
        on("api/users/get_block.html", r -> {
            String me = r.me();
            JsonArray a = new JsonArray();
            for (JsonElement e : blocks(st.need("users", me))) {
                JsonObject f = st.friendJson(me, st.user(e.getAsString()));
                f.addProperty("block_user_id", e.getAsString());
                a.add(f);
            }
            return a;
        });
        on("api/linkmans/user_tag_set.html", r -> {
            String me = r.me();
            List<String> want = ids(r.p("tags"));
            JsonPrimitive o = new JsonPrimitive(r.p("linkman_user_id"));
            for (JsonObject t : st.all("tags")) {
                if (!me.equals(s(t, "user_id"))) {
                    continue;
                }
                JsonArray m = t.getAsJsonArray("members");
                m.remove(o);
                if (want.contains(s(t, "gid"))) {
                    m.add(o);
                }
            }
            return null;
        });
        on("api/linkmans/user_tag.html", r -> {
            String me = r.me();
            JsonArray a = new JsonArray();
            for (JsonObject t : st.all("tags")) {
                if (me.equals(s(t, "user_id")) && t.getAsJsonArray("members").contains(new JsonPrimitive(r.p("linkman_user_id")))) {
                    a.add(tagJson(t, false));
                }
            }
            return a;
        });
    }

    // ---- QDFileService ----
    void files() {
        on("api/common/upload.html api/upload.html", r -> {
            if (r.files.isEmpty()) {
                throw new Bad(400, "no file part");
            }
            String me = r.me();
            Part file = r.files.get(0), thumb = null;
            for (Part p : r.files) {
                if ("thumb".equals(p.name)) {
                    thumb = p;
                } else if ("file".equals(p.name)) {
                    file = p;
                }
            }
            if (thumb == null && r.files.size() > 1) {
                thumb = r.files.get(1) == file ? r.files.get(0) : r.files.get(1);
            }
            String name = r.p("name").isEmpty() ? file.filename : r.p("name");
            JsonObject b = putBlob(name, file.data);
            String id = s(b, "id");
            JsonObject o = obj("fileid", id, "gid", id, "id", id, "name", name, "size", file.data.length, "url", s(b, "url"),
                    "md5", s(b, "md5"), "duration", r.i("duration"), "create_time", secs(), "create_uaccount", me,
                    "create_uname", st.name(me), "group_id", r.p("group_id"));
            if (thumb != null) {
                o.addProperty("thumb_url", s(putBlob(thumb.filename, thumb.data), "url"));
            }
            JsonObject g = st.get("groups", r.p("group_id"));
            if (g != null && "group".equals(r.p("type"))) {
                st.add("gfiles", "gid", o.deepCopy());
                groupNotify(g, "group_sharefile", me, Collections.singletonList(me), obj("create_uid", me, "create_uname", st.name(me),
                        "file_id", id, "url", s(b, "url"), "file_name", name));
            }
            return o;
        });
        on("api/pan/roots/*/files.html", r -> {
            Part f = r.files.get(0);
            String name = r.p("name").isEmpty() ? f.filename : r.p("name");
            return cfile(r.me(), r.vars.get(0), r.p("folder_id"), name, putBlob(name, f.data));
        });
        on("api/pan/roots/*/chunk.html", r -> {
            TreeMap<Integer, byte[]> c = chunks.get(r.p("md5"));
            if (c == null) {
                chunks.put(r.p("md5"), c = new TreeMap<>());
            }
            c.put(r.i("chunk_index"), r.files.get(0).data);
            return obj("md5", r.p("md5"), "chunk_index", r.i("chunk_index"), "received", c.size(), "chunk_count", r.i("chunk_count"));
        });
    }

    // ---- QDCloudService ----
    JsonObject personRoot(String uid) {
        JsonObject root = st.get("cloud_roots", "pr_" + uid);
        if (root == null) {
            root = st.add("cloud_roots", obj("id", "pr_" + uid, "name", "My Drive", "type", "person", "power", 7, "owner", uid));
        }
        return root;
    }

    JsonObject cfile(String me, String root, String folder, String name, JsonObject blob) {
        return st.add("cfiles", obj("name", name, "root_id", root, "folder_id", folder, "size", i(blob, "size"), "md5", s(blob, "md5"),
                "url_original", s(blob, "url"), "create_uid", me, "create_uname", st.name(me), "create_time", secs()));
    }

    JsonObject folderList(String root, String folder, boolean files) {
        JsonObject r = st.need("cloud_roots", root);
        return obj("root", obj("id", s(r, "id"), "name", s(r, "name"), "power", i(r, "power")),
                "folders", filter("cfolders", f -> s(f, "root_id").equals(root) && s(f, "pid").equals(folder)),
                "files", files ? filter("cfiles", f -> s(f, "root_id").equals(root) && s(f, "folder_id").equals(folder)) : new JsonArray());
    }

    void deleteFolder(String id) {
        st.t("cfolders").remove(id);
        for (JsonObject f : st.all("cfiles")) {
            if (s(f, "folder_id").equals(id)) {
                st.t("cfiles").remove(s(f, "id"));
            }
        }
        for (JsonObject f : st.all("cfolders")) {
            if (s(f, "pid").equals(id)) {
                deleteFolder(s(f, "id"));
            }
        }
    }

    JsonObject blobByMd5(String md5) {
        for (JsonObject b : st.all("files")) {
            if (s(b, "md5").equals(md5)) {
                return b;
            }
        }
        return null;
    }

    boolean mayRead(String me, JsonObject f) {
        JsonObject root = st.get("cloud_roots", s(f, "root_id"));
        return root != null && ("public".equals(s(root, "type")) || me.equals(s(root, "owner")));
    }

    void cloud() {
        on("addon_pan/api/root_person.html", r -> {
            String me = r.me();
            return folderList(s(personRoot(me), "id"), "", true);
        });
        on("addon_pan/api/root_public.html", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject x : st.all("cloud_roots")) {
                if ("public".equals(s(x, "type"))) {
                    a.add(obj("id", s(x, "id"), "name", s(x, "name"), "power", i(x, "power")));
                }
            }
            return a;
        });
        on("addon_pan/api/folder_list.html", r -> folderList(r.p("root_id"), r.p("folder_id"), r.i("isfile") != 0));
        on("addon_pan/api/folder_create.html", r -> {
            String me = r.me();
            st.need("cloud_roots", r.p("root_id"));
            return st.add("cfolders", obj("name", r.p("name"), "root_id", r.p("root_id"), "pid", r.p("pid"), "create_uid", me,
                    "create_uname", st.name(me), "create_time", secs()));
        });
        on("addon_pan/api/folder_delete.html", r -> {
            deleteFolder(st.need("cfolders", r.p("id")).get("id").getAsString());
            return null;
        });
        on("addon_pan/api/file_delete.html", r -> st.t("cfiles").remove(st.need("cfiles", r.p("id")).get("id").getAsString()));
        on("addon_pan/api/folder_update.html", r -> rename(st.need("cfolders", r.p("id")), r.p("name")));
        on("addon_pan/api/file_update.html", r -> rename(st.need("cfiles", r.p("id")), r.p("name")));
        on("addon_pan/api/file_download.html", r -> {
            JsonObject f = st.need("cfiles", r.p("id"));
            return obj("url", s(f, "url_original"), "name", s(f, "name"), "size", i(f, "size"));
        });
        on("addon_pan/api/file_list.html", r -> {
            String me = r.me();
            return filter("cfiles", f -> mayRead(me, f) && s(f, "name").toLowerCase().contains(r.p("key").toLowerCase()));
        });
        on("addon_pan/api/file_create_md5.html", r -> {
            JsonObject b = blobByMd5(r.p("md5"));
            if (b == null) {
                throw new Bad(404, "the file is not on the server");
            }
            return cfile(r.me(), r.p("root_id"), r.p("folder_id"), r.p("name").isEmpty() ? s(b, "name") : r.p("name"), b);
        });
        on("addon_pan/api/file_create_outer.html", r -> {
            String[] p = r.p("url_original").split("/files/");
            JsonObject b = st.need("files", p.length > 1 ? p[1].split("/")[0] : r.p("url_original"));
            return cfile(r.me(), r.p("root_id"), r.p("folder_id"), r.p("name"), b);
        });
        on("addon_pan/api/save_chunk.html", r -> {
            TreeMap<Integer, byte[]> c = chunks.remove(r.p("md5"));
            if (c == null) {
                throw new Bad(404, "no chunks for " + r.p("md5"));
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (byte[] b : c.values()) {
                o.write(b);
            }
            return cfile(r.me(), r.p("root_id"), r.p("folder_id"), r.p("name"), putBlob(r.p("name"), o.toByteArray()));
        });
        on("addon_pan/api/file_recent_add.html", r -> {
            String me = r.me();
            st.need("cfiles", r.p("file_id"));
            return st.add("crecent", obj("id", me + "/" + r.p("file_id"), "user_id", me, "file_id", r.p("file_id"),
                    "root_id", r.p("root_id"), "folder_id", r.p("folder_id"), "op_time", secs()));
        });
        on("addon_pan/api/file_recent_list.html", r -> {
            String me = r.me();
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject x : st.all("crecent")) {
                JsonObject f = st.get("cfiles", s(x, "file_id"));
                if (me.equals(s(x, "user_id")) && f != null && s(f, "name").toLowerCase().contains(r.p("key").toLowerCase())) {
                    JsonObject o = f.deepCopy();
                    o.add("op_time", x.get("op_time"));
                    l.add(o);
                }
            }
            l.sort((a, b) -> Long.compare(b.get("op_time").getAsLong(), a.get("op_time").getAsLong()));
            return page(arr(l), r.i("page"), r.i("page_size") > 0 ? r.i("page_size") : 20);
        });
        on("addon_pan/api/share_save.html", r -> st.add("cshares", withTime(r.fields(), "create_uid", r.me())));
        on("addon_pan/api/share_list.html", r -> {
            String me = r.me();
            return page(filter("cshares", x -> r.i("flag") == 0 ? me.equals(s(x, "create_uid")) : s(x, "users").contains(me)),
                    r.i("page"), r.i("page_size") > 0 ? r.i("page_size") : 20);
        });
        on("addon_pan/api/share_get.html", r -> st.need("cshares", r.p("id")));
        on("addon_pan/api/share_update.html", r -> {
            JsonObject x = st.need("cshares", r.p("id"));
            for (Entry<String, JsonElement> e : r.fields("id").entrySet()) {
                x.add(e.getKey(), e.getValue());
            }
            return x;
        });
        on("addon_pan/api/share_delete.html", r -> st.t("cshares").remove(r.p("id")));
    }

    static JsonObject rename(JsonObject o, String name) {
        o.addProperty("name", name);
        return o;
    }

    // ---- QDAccService ----
    JsonObject accJson(JsonObject a, String me) {
        JsonObject o = obj("id", s(a, "id"), "name", s(a, "name"), "avatar", s(a, "avatar"), "intro", s(a, "intro"),
                "followed", has(a, "followers", me) ? 1 : 0, "follow_count", a.getAsJsonArray("followers").size());
        o.add("menus", a.get("menus"));
        return o;
    }

    void accs() {
        on("addon_acc/api/index.html", r -> {
            String me = r.me();
            JsonArray l = new JsonArray();
            for (JsonObject a : st.all("accs")) {
                if (r.i("all") == 1 || has(a, "followers", me)) {
                    l.add(accJson(a, me));
                }
            }
            return l;
        });
        on("addon_acc/api/menu_index.html", r -> st.need("accs", r.p("acc_id")).get("menus"));
        on("addon_acc/api/read.html", r -> accJson(st.need("accs", r.p("acc_id")), r.me()));
        on("addon_acc/api/article_index.html", r -> page(st.need("accs", r.p("acc_id")).getAsJsonArray("articles"), r.i("page"),
                r.i("page_size") > 0 ? r.i("page_size") : 20));
        on("addon_acc/api/follow_save.html addon_acc/api/follow_delete.html", r -> {
            JsonArray f = st.need("accs", r.p("acc_id")).getAsJsonArray("followers");
            JsonPrimitive me = new JsonPrimitive(r.me());
            f.remove(me);
            if (r.path.endsWith("save.html")) {
                f.add(me);
            }
            return null;
        });
        on("api/im/custom.html", r -> {
            JsonObject a = st.get("accs", r.p("acc_id"));
            String from = a != null ? s(a, "id") : r.me(), fromName = a != null ? s(a, "name") : st.name(from);
            List<String> to = r.p("recver").isEmpty() && a != null ? ids(s(a, "followers")) : ids(r.p("recver"));
            JsonObject ext = r.fields("recver");
            JsonObject m = st.im.system(from, fromName, 3, "", "custom", r.p("title"), r.p("content").isEmpty() ? r.p("text") : r.p("content"),
                    b64(ext.toString()), to);
            return obj("msgId", s(m, "msgId"), "count", to.size());
        });
    }

    // ---- QDScheduleService ----
    JsonObject schedule(JsonObject f, String me) {
        JsonObject x = f.has("id") ? st.need("schedules", s(f, "id")) : new JsonObject();
        // an edit keeps the confirmations of the recipients it keeps
        List<String> confirmed = new ArrayList<>();
        if (x.has("recv")) {
            for (JsonElement e : x.getAsJsonArray("recv")) {
                if (i(e.getAsJsonObject(), "is_confirm") == 1) {
                    confirmed.add(s(e.getAsJsonObject(), "id"));
                }
            }
        }
        for (Entry<String, JsonElement> e : f.entrySet()) {
            x.add(e.getKey(), e.getValue());
        }
        JsonArray recv = new JsonArray();
        if (x.has("recv") && x.get("recv").isJsonArray()) {
            for (JsonElement e : x.getAsJsonArray("recv")) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : obj("id", e.getAsString(), "name", st.name(e.getAsString()));
                if (!o.has("is_confirm")) {
                    o.addProperty("is_confirm", confirmed.contains(s(o, "id")) ? 1 : 0);
                }
                recv.add(o);
            }
        }
        x.add("recv", recv);
        String creator = s(x, "create_uid").isEmpty() ? me : s(x, "create_uid");
        x.add("creator", obj("id", creator, "name", st.name(creator), "is_confirm", 1));
        if (!x.has("remind_data") || !x.get("remind_data").isJsonArray()) {
            x.add("remind_data", new JsonArray());
        }
        if (!x.has("create_time")) {
            x.addProperty("create_time", secs());
        }
        return st.add("schedules", x);
    }

    List<String> recvIds(JsonObject x) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : x.getAsJsonArray("recv")) {
            if (!s(e.getAsJsonObject(), "id").equals(s(x.getAsJsonObject("creator"), "id"))) {
                l.add(s(e.getAsJsonObject(), "id"));
            }
        }
        return l;
    }

    JsonObject task(JsonObject f, String me) {
        JsonObject x = f.has("id") ? st.need("tasks", s(f, "id")) : obj("status", 1, "deal_status", 0, "create_time", secs());
        for (Entry<String, JsonElement> e : f.entrySet()) {
            x.add(e.getKey(), e.getValue());
        }
        String creator = s(x, "create_uid").isEmpty() ? me : s(x, "create_uid");
        x.add("creator", obj("id", creator, "name", st.name(creator), "status", 1));
        JsonArray assign = new JsonArray();
        if (x.has("assign") && x.get("assign").isJsonArray()) {
            for (JsonElement e : x.getAsJsonArray("assign")) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : obj("id", e.getAsString(), "name", st.name(e.getAsString()));
                if (!o.has("status")) {
                    o.addProperty("status", 1);
                }
                assign.add(o);
            }
        }
        x.add("assign", assign);
        return st.add("tasks", x);
    }

    List<String> assignIds(JsonObject t) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : t.getAsJsonArray("assign")) {
            l.add(s(e.getAsJsonObject(), "id"));
        }
        return l;
    }

    void work() {
        on("api/inbox/module_list.html", r -> arr(st.all("modules")));
        on("api/inbox/inbox_list.html api/inbox/list.html", r -> {
            String me = r.me();
            int status = r.i("status");
            JsonArray a = reversed(filter("inbox", x -> me.equals(s(x, "user_id")) && i(x, "status") != 4
                    && (status == 0 || status == 123 || i(x, "status") == status)
                    && (r.p("m_type").isEmpty() || r.p("m_type").equals(s(x, "m_type")))
                    && s(x, "title").toLowerCase().contains(r.p("key").toLowerCase())));
            return r.f.containsKey("page") ? page(a, r.i("page"), 20) : a;
        });
        on("api/inbox/delete.html", r -> st.t("inbox").remove(r.p("gid")));
        on("api/inbox/set_status.html", r -> {
            JsonObject x = st.need("inbox", r.p("gid"));
            // The inbox search's "done" (QDSearchInboxActivity.completeItem) posts 1: the entry is dealt with (3).
            x.addProperty("status", r.i("status") == 1 ? 3 : r.i("status"));
            return x;
        });
        on("api/inbox/scen_list.html", r -> {
            String me = r.me();
            JsonArray a = new JsonArray();
            String[] names = {"", "Unread", "Read", "Feedback"};
            for (int k = 1; k <= 3; k++) {
                int status = k;
                a.add(obj("status", k, "name", names[k], "count", filter("inbox", x -> me.equals(s(x, "user_id"))
                        && i(x, "status") == status && (r.p("m_type").isEmpty() || r.p("m_type").equals(s(x, "m_type")))).size()));
            }
            return a;
        });
        // the app's calendar asks with key date_list and no dates: every schedule of the user
        on("api/schedule/list.html", r -> {
            String who = r.p("uid").isEmpty() ? r.me() : r.p("uid");
            return filter("schedules", x -> r.i("status") == -1 ? who.equals(s(x.getAsJsonObject("creator"), "id"))
                    : who.equals(s(x.getAsJsonObject("creator"), "id")) || recvIds(x).contains(who));
        });
        on("api/schedule/create.html api/schedule/update.html", r -> {
            String me = r.me();
            boolean isNew = !r.f.containsKey("id");
            JsonObject x = schedule(r.fields(), me);
            appNotice(st.name(me), "schedule", s(x, "id"), s(x, "name"), (isNew ? "New schedule" : "Schedule changed")
                    + ": " + day(x.get("begin_time").getAsLong(), "yyyy-MM-dd HH:mm"), recvIds(x));
            return x;
        });
        on("api/schedule/get.html", r -> st.need("schedules", r.p("id")));
        on("api/schedule/confirm_schedule.html", r -> {
            JsonObject x = st.need("schedules", r.p("id"));
            for (JsonElement e : x.getAsJsonArray("recv")) {
                if (s(e.getAsJsonObject(), "id").equals(r.p("user_id"))) {
                    e.getAsJsonObject().addProperty("is_confirm", 1);
                }
            }
            return x;
        });
        on("api/schedule/delete.html", r -> {
            st.t("schedules").remove(r.p("id"));
            for (JsonObject x : st.all("inbox")) {
                if (s(x, "m_id").equals(r.p("id"))) {
                    st.t("inbox").remove(s(x, "gid"));
                }
            }
            return null;
        });
        on("api/schedule/tip_schedule.html", r -> {
            JsonObject q = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject x = st.need("schedules", s(q, "id"));
            String me = r.me();
            List<String> users = ids(s(q, "users"));
            appNotice(st.name(me), "schedule", s(x, "id"), s(x, "name"), "Please confirm the schedule", users);
            return obj("count", users.size());
        });
        on("api/task/create.html api/task/update.html", r -> {
            String me = r.me();
            JsonObject t = task(r.fields(), me);
            appNotice(st.name(me), "task", s(t, "id"), s(t, "name"), "Task assigned to you", assignIds(t));
            return t;
        });
        on("api/task/list.html", r -> {
            String me = r.me(), key = r.p("key");
            return filter("tasks", t -> (key.equals("1") ? assignIds(t).contains(me) : key.equals("2") ? me.equals(s(t.getAsJsonObject("creator"), "id"))
                    : key.equals("3") ? i(t, "status") == 4 : key.equals("4") ? i(t, "deal_status") == 1
                    : assignIds(t).contains(me) || me.equals(s(t.getAsJsonObject("creator"), "id")))
                    && (r.i("status") == 0 || i(t, "status") == r.i("status")));
        });
        on("api/task/get.html", r -> st.need("tasks", r.p("id")));
        on("api/task/set_status.html", r -> {
            JsonObject t = st.need("tasks", r.p("id"));
            String me = r.me();
            for (JsonElement e : t.getAsJsonArray("assign")) {
                if (s(e.getAsJsonObject(), "id").equals(me)) {
                    e.getAsJsonObject().addProperty("status", r.i("status"));
                }
            }
            t.addProperty("status", r.i("status"));
            return t;
        });
        on("api/task/set_deal_status.html", r -> {
            JsonObject t = st.need("tasks", r.p("id"));
            t.addProperty("deal_status", r.i("status"));
            return t;
        });
        on("api/task/remind.html", r -> {
            JsonObject t = st.need("tasks", r.p("id"));
            String me = r.me();
            appNotice(st.name(me), "task", s(t, "id"), s(t, "name"), "Reminder: please handle the task", assignIds(t));
            return null;
        });
        on("api/task/delete.html", r -> st.t("tasks").remove(r.p("id")));
        on("api/users/email_list.html", r -> {
            String me = r.me();
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject x : st.all("emails")) {
                if (me.equals(s(x, "user_id"))) {
                    l.add(x);
                }
            }
            l.sort((a, b) -> i(a, "sort") - i(b, "sort"));
            return arr(l);
        });
        on("api/users/email_save.html", r -> {
            JsonObject f = r.fields();
            JsonObject x = f.has("id") ? st.need("emails", s(f, "id")) : obj("user_id", r.me(), "sort", st.t("emails").size());
            for (Entry<String, JsonElement> e : f.entrySet()) {
                x.add(e.getKey(), e.getValue());
            }
            return st.add("emails", x);
        });
        on("api/users/email_delete.html", r -> st.t("emails").remove(r.p("id")));
        on("api/users/email_sort.html", r -> {
            List<String> order = ids(r.p("ids"));
            for (int k = 0; k < order.size(); k++) {
                st.need("emails", order.get(k)).addProperty("sort", k);
            }
            return null;
        });
        on("api/comment/list.html", r -> filter("comments", c -> s(c, "m_id").equals(r.p("m_id")) && i(c, "m_type") == r.i("m_type")));
        on("api/comment/create.html", r -> {
            String me = r.me();
            JsonObject c = withTime(r.fields(), "create_uid", me);
            c.addProperty("create_uname", st.name(me));
            return st.add("comments", c);
        });
        on("api/comment/delete.html", r -> st.t("comments").remove(r.p("id")));
        on("addon_conferenceroom/api/room_list.html", r -> {
            long dt = r.l("dt") > 100000000000L ? r.l("dt") / 1000 : r.l("dt");
            String d = day(dt == 0 ? secs() : dt, "yyyyMMdd");
            JsonArray a = new JsonArray();
            for (JsonObject room : st.all("rooms")) {
                JsonObject o = room.deepCopy();
                JsonArray meetings = new JsonArray();
                // the room list's time bar (TimeSlotView) takes each booking as "HH:mm" times
                for (JsonElement e : filter("bookings", b -> s(b, "room_id").equals(s(room, "id")) && day(b.get("begin_time").getAsLong(), "yyyyMMdd").equals(d))) {
                    meetings.add(obj("id", s(e.getAsJsonObject(), "id"), "begin_time", day(e.getAsJsonObject().get("begin_time").getAsLong(), "HH:mm"),
                            "end_time", day(e.getAsJsonObject().get("end_time").getAsLong(), "HH:mm")));
                }
                o.add("meetings", meetings);
                a.add(o);
            }
            return a;
        });
        on("addon_conferenceroom/api/create.html", r -> {
            st.need("rooms", r.p("room_id"));
            long b = r.l("begin_time"), e = r.l("end_time");
            for (JsonObject x : st.all("bookings")) {
                if (s(x, "room_id").equals(r.p("room_id")) && b < x.get("end_time").getAsLong() && e > x.get("begin_time").getAsLong()) {
                    throw new Bad(409, "the room is booked at that time");
                }
            }
            String me = r.me();
            JsonObject x = withTime(r.fields(), "create_uid", me);
            x.addProperty("create_uname", st.name(me));
            x.addProperty("room_name", s(st.get("rooms", r.p("room_id")), "name"));
            return st.add("bookings", x);
        });
        on("addon_conferenceroom/api/list.html", r -> {
            String me = r.me();
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject x : st.all("bookings")) {
                if (r.p("key").equals("1") || me.equals(s(x, "create_uid"))) {
                    l.add(x);
                }
            }
            l.sort((a, b) -> (r.i("flag") == 0 ? -1 : 1) * Long.compare(a.get("begin_time").getAsLong(), b.get("begin_time").getAsLong()));
            JsonArray a = new JsonArray();
            for (JsonObject x : l) {
                JsonObject o = x.deepCopy();
                long b = x.get("begin_time").getAsLong();
                o.add("room", obj("id", s(x, "room_id"), "name", s(x, "room_name")));
                o.addProperty("begin_time", day(b, "HHmm"));
                o.addProperty("end_time", day(x.get("end_time").getAsLong(), "HHmm"));
                o.addProperty("dt", day(b, "yyyy-MM-dd"));
                a.add(o);
            }
            return a;
        });
        on("addon_conferenceroom/api/get.html", r -> st.need("bookings", r.p("id")));
        on("addon_conferenceroom/api/delete.html", r -> st.t("bookings").remove(r.p("id")));
    }

    // ---- QDSignService ----
    static double meters(double la1, double lo1, double la2, double lo2) {
        double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A punch (clock in/out): kq_type 1 on, 2 off; kq_status 0 normal, 1 late, 3 early, 5 out of range. */
    JsonObject punch(R r) {
        String me = r.me();
        JsonObject g = st.need("kq_groups", r.p("group_id"));
        JsonObject p = r.fields("user_id");
        long now = secs();
        String dt = day(now, "yyyyMMdd"), hm = day(now, "HH:mm");
        int idx = r.i("rule_index");
        int type = r.i("kq_type");
        if (type == 0) {
            type = filter("punches", x -> me.equals(s(x, "user_id")) && dt.equals(s(x, "kq_dt"))
                    && s(x, "group_id").equals(s(g, "id"))).size() == 0 ? 1 : 2;
        }
        JsonObject rule = g.getAsJsonArray("rules").size() > idx ? g.getAsJsonArray("rules").get(idx).getAsJsonObject() : new JsonObject();
        int status = type == 1 && hm.compareTo(s(rule, "on_time")) > 0 ? 1 : type == 2 && hm.compareTo(s(rule, "off_time")) < 0 ? 3 : 0;
        if (r.f.containsKey("latitude") && i(g, "gps_status") == 1
                && meters(Double.parseDouble(r.p("latitude")), Double.parseDouble(r.p("longitude")), g.get("latitude").getAsDouble(), g.get("longitude").getAsDouble()) > i(g, "area_limit")) {
            status = 5;
        }
        for (Object[] kv : new Object[][]{{"user_id", me}, {"user_name", st.name(me)}, {"kq_dt", dt}, {"kq_time", now}, {"create_time", now}, {"kq_type", type},
                {"rule_index", idx}, {"kq_status", status}, {"group_id", s(g, "id")}, {"note", r.p("note")}}) {
            p.add((String) kv[0], kv[1] instanceof Number ? new JsonPrimitive((Number) kv[1]) : new JsonPrimitive(kv[1].toString()));
        }
        if (!p.has("punch_type")) {
            p.addProperty("punch_type", "gps");
        }
        if (!p.has("punch_data")) {
            p.addProperty("punch_data", r.p("area"));
        }
        return st.add("punches", p);
    }

    JsonObject ksign(R r) {
        JsonObject x = withTime(r.fields(), "user_id", r.me());
        if (!x.has("attachs")) {
            x.add("attachs", obj("url", ""));
        }
        st.add("ksigns", x);
        // the people it is reported to are told, the card opening the sign's detail
        appNotice(st.name(s(x, "user_id")), "kqx", s(x, "id"), "Field sign-in", s(x, "area") + " " + s(x, "note"),
                ids(s(x, "recv")), "qdim://kqx?id=" + s(x, "id"));
        return x;
    }

    void sign() {
        on("addon_kqx/api/group_list_user.html api/kaoqin/group_list.html", r -> {
            String me = r.me();
            return filter("kq_groups", g -> has(g, "users", me));
        });
        on("api/kaoqin/record_add.html addon_kqx/api/punch_add.html", this::punch);
        on("api/kaoqin/record_set.html addon_kqx/api/punch_set.html", r -> {
            JsonObject p = st.need("punches", r.p("id"));
            p.addProperty("note", r.p("note"));
            return p;
        });
        on("api/kaoqin/group_record_list.html", r -> {
            String u = r.p("user_id").isEmpty() ? r.me() : r.p("user_id"), dt = r.p("kq_dt").replace("-", "");
            return list(filter("punches", p -> s(p, "group_id").equals(r.p("group_id")) && s(p, "kq_dt").equals(dt) && u.equals(s(p, "user_id"))));
        });
        on("api/kaoqin/data_list.html", r -> {
            String u = r.p("user_id").isEmpty() ? r.me() : r.p("user_id"), m = r.p("month").replace("-", "");
            return filter("punches", p -> u.equals(s(p, "user_id")) && s(p, "kq_dt").startsWith(m));
        });
        on("api/kaoqin/sign_save.html addon_kqx/api/sign_save.html", this::ksign);
        on("api/kaoqin/sign_get.html addon_kqx/api/sign_get.html", r -> st.need("ksigns", r.p("id")));
        on("api/kaoqin/sign_list_by_recv.html addon_kqx/api/sign_list_by_recv.html", r -> {
            String u = r.p("user_id").isEmpty() ? r.me() : r.p("user_id"), dt = r.p("dt").replace("-", "");
            return list(filter("ksigns", x -> (has(x, "recv", u) || u.equals(s(x, "user_id")))
                    && (dt.isEmpty() || day(x.get("create_time").getAsLong(), "yyyyMMdd").startsWith(dt))
                    && (r.p("sender_id").isEmpty() || r.p("sender_id").equals(s(x, "user_id")))));
        });
        on("addon_kqx/api/punch_info.html", r -> {
            String me = r.me(), dt = day(secs(), "yyyyMMdd");
            JsonObject g = st.need("kq_groups", r.p("group_id"));
            JsonArray rules = new JsonArray();
            for (JsonElement e : g.getAsJsonArray("rules")) {
                JsonObject ru = e.getAsJsonObject().deepCopy();
                ru.addProperty("punch_id", "pu_" + s(g, "id"));
                for (int t = 1; t <= 2; t++) {
                    long at = 0;
                    for (JsonObject p : st.all("punches")) {
                        if (me.equals(s(p, "user_id")) && dt.equals(s(p, "kq_dt")) && s(p, "group_id").equals(s(g, "id"))
                                && i(p, "rule_index") == i(ru, "rule_index") && i(p, "kq_type") == t) {
                            at = p.get("kq_time").getAsLong();
                        }
                    }
                    ru.addProperty(t == 1 ? "on_punch" : "off_punch", at);
                }
                rules.add(ru);
            }
            return obj("id", "pu_" + s(g, "id"), "group_id", s(g, "id"), "name", s(g, "name"), "rules", rules);
        });
        on("addon_kqx/api/data_list.html", r -> {
            String me = r.me(), m = r.p("month").replace("-", "");
            JsonArray kq = new JsonArray();
            for (JsonObject g : st.all("kq_groups")) {
                if (!has(g, "users", me)) {
                    continue;
                }
                JsonArray punches = filter("punches", p -> me.equals(s(p, "user_id")) && s(p, "group_id").equals(s(g, "id")) && s(p, "kq_dt").startsWith(m));
                Map<String, int[]> days = new TreeMap<>();
                for (JsonElement e : punches) {
                    JsonObject p = e.getAsJsonObject();
                    int[] c = days.get(s(p, "kq_dt"));
                    if (c == null) {
                        days.put(s(p, "kq_dt"), c = new int[4]);
                    }
                    c[0]++;
                    c[i(p, "kq_status") == 1 ? 1 : i(p, "kq_status") == 3 ? 2 : 3]++;
                }
                JsonArray state = new JsonArray();
                for (Entry<String, int[]> d : days.entrySet()) {
                    state.add(obj("kq_dt", d.getKey(), "total_punch_count", d.getValue()[0], "val_late", d.getValue()[1],
                            "val_early", d.getValue()[2], "val_normal", d.getValue()[3],
                            "val_lack", Math.max(0, g.getAsJsonArray("rules").size() * 2 - d.getValue()[0])));
                }
                kq.add(obj("group", obj("id", s(g, "id"), "name", s(g, "name")), "punch", punches, "state", state));
            }
            return obj("sign", filter("ksigns", x -> me.equals(s(x, "user_id")) && day(x.get("create_time").getAsLong(), "yyyyMM").equals(m)), "kq", kq);
        });
    }
}
