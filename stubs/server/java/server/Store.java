package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The state of the server stand-in, shared by its IM and HTTP sides (both lock on this object). Records are Gson
 * objects in named tables, keyed by id; uploaded file bytes are kept in memory. Seeded from seed.json.
 */
class Store {
    static final String AES_KEY = "eldanix-base-sdk-aes256-key-2024";

    final JsonObject seed;
    final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    /** Web tokens issued by the sign-in service's part (stub/sso_token): token to user id. */
    final Map<String, String> webTokens = new HashMap<>();
    ImServer im;
    String lastLogin = "";
    long seq;
    long msgNum;

    Store(String seedPath) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String name : new String[]{"companies", "depts", "users", "accs", "portals", "apps", "modules", "rooms", "kq_groups", "notices"}) {
            for (JsonElement e : seed.getAsJsonArray(name)) {
                add(name, "id", e.getAsJsonObject());
            }
        }
        for (JsonElement e : seed.getAsJsonArray("tags")) {
            add("tags", "gid", e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            g.addProperty("create_time", secs());
            for (Entry<String, JsonElement> m : g.getAsJsonObject("members").entrySet()) {
                initMember(m.getValue().getAsJsonObject());
            }
            add("groups", "id", g);
        }
        for (JsonElement e : seed.getAsJsonArray("friendships")) {
            JsonArray p = e.getAsJsonArray();
            befriend(p.get(0).getAsString(), p.get(1).getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("cloud_roots")) {
            add("cloud_roots", "id", e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("schedules")) {
            add("schedules", "id", e.getAsJsonObject());
        }
    }

    // ---- tables ----
    Map<String, JsonObject> t(String name) {
        Map<String, JsonObject> m = tables.get(name);
        if (m == null) {
            tables.put(name, m = new LinkedHashMap<>());
        }
        return m;
    }

    JsonObject get(String table, String id) {
        return id == null ? null : t(table).get(id);
    }

    JsonObject need(String table, String id) {
        JsonObject o = get(table, id);
        if (o == null) {
            throw new Bad(404, table + " " + id + " not found");
        }
        return o;
    }

    /** Stores o under its key field, giving it a new id when it has none. */
    JsonObject add(String table, String key, JsonObject o) {
        if (!o.has(key) || s(o, key).isEmpty()) {
            o.addProperty(key, newId(table.substring(0, 1)));
        }
        t(table).put(s(o, key), o);
        return o;
    }

    JsonObject add(String table, JsonObject o) {
        return add(table, "id", o);
    }

    List<JsonObject> all(String table) {
        return new ArrayList<>(t(table).values());
    }

    String newId(String prefix) {
        return prefix + (1000 + ++seq);
    }

    // ---- users, org, friends ----
    JsonObject user(String id) {
        return get("users", id);
    }

    JsonObject userByLogin(String login) {
        for (JsonObject u : t("users").values()) {
            if (login.equals(s(u, "account")) || login.equals(s(u, "mobile")) || login.equals(s(u, "id"))) {
                return u;
            }
        }
        return null;
    }

    String name(String uid) {
        JsonObject u = user(uid);
        return u == null ? "" : s(u, "name");
    }

    /** uid's entry in a list of users (id, name, avatar) gets key = value; a known user's entry is added when absent. */
    void userEntry(JsonArray list, String uid, String key, Object value) {
        for (JsonElement e : list) {
            if (s(e.getAsJsonObject(), "id").equals(uid)) {
                e.getAsJsonObject().add(key, obj(key, value).get(key));
                return;
            }
        }
        JsonObject u = user(uid);
        if (u != null) {
            list.add(obj("id", uid, "name", s(u, "name"), "avatar", s(u, "avatar"), key, value));
        }
    }

    /** "companyId,name/deptId,name", the path format the app parses for dept_info and ownDeptInfo. */
    String deptInfo(JsonObject u) {
        JsonObject d = get("depts", s(u, "dept_id"));
        if (d == null) {
            return "";
        }
        JsonObject c = get("companies", s(d, "company_id"));
        String path = s(d, "id") + "," + s(d, "name");
        for (JsonObject p = get("depts", s(d, "pid")); p != null; p = get("depts", s(p, "pid"))) {
            path = s(p, "id") + "," + s(p, "name") + "/" + path;
        }
        return s(c, "id") + "," + s(c, "name") + "/" + path;
    }

    String orgId(JsonObject u) {
        JsonObject d = get("depts", s(u, "dept_id"));
        return d == null ? "" : s(d, "company_id");
    }

    /** A QDUser. */
    JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "account", "name", "avatar", "intro", "email", "mobile", "sex", "title", "grade", "name_sp"}) {
            o.addProperty(k, s(u, k));
        }
        o.addProperty("dept_info", deptInfo(u));
        o.addProperty("seclevel_info", orgId(u) + "," + s(u, "grade"));
        o.addProperty("org_id", orgId(u));
        o.addProperty("status", 1);
        return o;
    }

    /** A QDFriend as seen by owner (nickname is owner's remark). */
    JsonObject friendJson(String owner, JsonObject u) {
        JsonObject l = get("linkmans", owner + "_" + s(u, "id"));
        JsonObject o = new JsonObject();
        o.addProperty("user_id", s(u, "id"));
        for (String k : new String[]{"name", "name_sp", "email", "grade", "mobile", "title"}) {
            o.addProperty(k, s(u, k));
        }
        o.addProperty("icon", s(u, "avatar"));
        o.addProperty("nickname", l == null ? "" : s(l, "nickname"));
        o.addProperty("dep_info", deptInfo(u));
        o.addProperty("org_id", orgId(u));
        return o;
    }

    boolean friends(String a, String b) {
        return get("linkmans", a + "_" + b) != null;
    }

    void befriend(String a, String b) {
        for (String[] p : new String[][]{{a, b}, {b, a}}) {
            JsonObject l = new JsonObject();
            l.addProperty("id", p[0] + "_" + p[1]);
            l.addProperty("user_id", p[0]);
            l.addProperty("linkman_user_id", p[1]);
            l.addProperty("nickname", "");
            add("linkmans", l);
        }
    }

    List<String> friendIds(String uid) {
        List<String> r = new ArrayList<>();
        for (JsonObject l : t("linkmans").values()) {
            if (uid.equals(s(l, "user_id"))) {
                r.add(s(l, "linkman_user_id"));
            }
        }
        return r;
    }

    // ---- groups ----
    static void initMember(JsonObject m) {
        for (String k : new String[]{"role", "is_mute", "mute_expire"}) {
            if (!m.has(k)) {
                m.addProperty(k, 0);
            }
        }
        if (!m.has("nickname")) {
            m.addProperty("nickname", "");
        }
    }

    JsonObject members(JsonObject g) {
        return g.getAsJsonObject("members");
    }

    boolean isMember(JsonObject g, String uid) {
        return members(g).has(uid);
    }

    List<String> memberIds(JsonObject g) {
        return new ArrayList<>(members(g).keySet());
    }

    boolean isAdmin(JsonObject g, String uid) {
        JsonObject m = members(g).getAsJsonObject(uid);
        return m != null && i(m, "role") > 0 && i(m, "role") < 3;
    }

    /** A QDGroupMember. */
    JsonObject memberJson(JsonObject g, String uid) {
        JsonObject m = members(g).getAsJsonObject(uid);
        JsonObject u = user(uid);
        JsonObject o = new JsonObject();
        o.addProperty("group_id", s(g, "id"));
        o.addProperty("user_id", uid);
        o.addProperty("name", u == null ? uid : s(u, "name"));
        o.addProperty("name_sp", u == null ? "" : s(u, "name_sp"));
        o.addProperty("icon", u == null ? "" : s(u, "avatar"));
        o.addProperty("nickname", s(m, "nickname"));
        o.addProperty("role", i(m, "role"));
        o.addProperty("is_mute", i(m, "is_mute"));
        o.addProperty("mute_expire", i(m, "mute_expire"));
        return o;
    }

    /** A QDGroup, with its members when asked. */
    JsonObject groupJson(JsonObject g, boolean withMembers) {
        JsonObject o = new JsonObject();
        for (Entry<String, JsonElement> e : g.entrySet()) {
            if (!e.getKey().equals("members") && !e.getKey().equals("tops")) {
                o.add(e.getKey(), e.getValue());
            }
        }
        o.addProperty("user_count", members(g).size());
        if (withMembers) {
            JsonArray a = new JsonArray();
            for (String uid : memberIds(g)) {
                a.add(memberJson(g, uid));
            }
            o.add("members", a);
        }
        return o;
    }

    // ---- helpers ----
    static long now() {
        return System.currentTimeMillis();
    }

    static long secs() {
        return now() / 1000;
    }

    static String s(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String k) {
        try {
            return (int) Double.parseDouble(s(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A form value as JSON: JSON object or array text becomes one, a plain number a number, anything else a string. */
    static JsonElement val(String v) {
        String t = v.trim();
        if (t.matches("-?(0|[1-9]\\d{0,15})(\\.\\d+)?")) {
            return new com.google.gson.JsonPrimitive(t.contains(".") ? (Number) Double.valueOf(t) : (Number) Long.valueOf(t));
        }
        if (t.startsWith("[") || t.startsWith("{")) {
            try {
                return JsonParser.parseString(t);
            } catch (RuntimeException ignored) {
            }
        }
        return new com.google.gson.JsonPrimitive(v);
    }

    /** Ids given as a JSON array (of ids or of objects with "id") or as a comma list. */
    static List<String> ids(String v) {
        List<String> r = new ArrayList<>();
        JsonElement e = val(v == null ? "" : v);
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (x.isJsonObject()) {
                    JsonObject o = x.getAsJsonObject();
                    r.add(o.has("id") ? s(o, "id") : o.has("userid") ? s(o, "userid") : s(o, "user_id"));
                } else {
                    r.add(x.getAsString());
                }
            }
        } else {
            for (String s : v == null ? new String[0] : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    r.add(s.trim());
                }
            }
        }
        return r;
    }

    /** A password as sent: QDAES256 cipher text (Base64) is decrypted, anything else is taken as plain text. */
    static String plainPwd(String p) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(p)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return p;
        }
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[k], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[k], (Number) v);
            } else {
                o.addProperty((String) kv[k], v == null ? "" : v.toString());
            }
        }
        return o;
    }

    static JsonArray arr(Iterable<? extends JsonElement> list) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list) {
            a.add(e);
        }
        return a;
    }

    /** A request the server refuses: code (IM error code) and message. */
    static class Bad extends RuntimeException {
        final int code;

        Bad(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
