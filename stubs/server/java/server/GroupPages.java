package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import server.Store.Bad;

import static server.Store.obj;
import static server.Store.s;

/**
 * Pages of the stand-in's web server (not the product's) that a group chat's "+" panel and its cards open. Each is a
 * plain form posting back to its own address (the token, of the login or from api/token/create.html, and the ids stay
 * in the query); the post does the work and answers the page of what it made or changed, or a line telling why not.
 *   addon_jielong/index/create?token=&group_id=  a sign-up list: subject, deadline, the creator's own entry. It goes to
 *       the group as a custom message whose extData is {"type":"jielong","data":{gid,subject,create_uname,expire_time
 *       (s, 0 none),status (1 ended),is_mult,post_count,post_user_count,post_list (the first three and the last,
 *       [{id,name,avatar,post_value}])}}.
 *   addon_jielong/index/detail?token=&id=        the list and an entry to post, one a member (a second one changes
 *       it), none past the deadline. The post goes to the group as a notify (content {"optype":"jielong_post"}) whose
 *       sourceMsgId is the list's message and whose extData is that message's new extData.
 *   app/#/vote/add?token=&group_id=              the part after # stays in the browser: app/ is a script opening
 *       app/vote/add?... from it. A vote: title, options one a line; it goes to the group as a link card to
 *   app/vote/detail?token=&id=                   the vote: its options with their counts, one choice a member.
 */
class GroupPages {
    final Store st;

    GroupPages(Store st) {
        this.st = st;
    }

    /** Answers the request when its path is one of these pages. */
    boolean serve(HttpExchange x, String path) throws IOException {
        if (!path.startsWith("addon_jielong/index/") && !path.equals("app/") && !path.startsWith("app/vote/")) {
            return false;
        }
        Map<String, String> f = new HashMap<>();
        HttpApi.form(f, x.getRequestURI().getRawQuery());
        boolean post = x.getRequestMethod().equals("POST");
        if (post) {
            HttpApi.form(f, new String(HttpApi.readAll(x.getRequestBody()), StandardCharsets.UTF_8));
        }
        String body;
        synchronized (st) {
            try {
                body = page(path, f, post);
            } catch (Bad | ParseException b) {
                body = "<p>" + b.getMessage() + "</p>";
            }
        }
        HttpApi.reply(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\""
                + " content=\"width=device-width\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return true;
    }

    String page(String path, Map<String, String> f, boolean post) throws ParseException {
        if (path.equals("app/")) {
            return "<script>location.replace('/app' + location.hash.substring(1));</script>";
        }
        String me = st.tokens.get(f.get("token"));
        if (me == null) {
            throw new Bad(301, "Not logged in");
        }
        String token = f.get("token");
        switch (path) {
            case "addon_jielong/index/create": {
                JsonObject g = group(f.get("group_id"), me);
                if (!post) {
                    return "<form method=\"post\"><p>Subject <input name=\"subject\"></p><p>Deadline <input type=\"datetime-local\""
                            + " name=\"deadline\"></p><p>Your entry <input name=\"post_value\"></p><button>Start</button></form>";
                }
                if (field(f, "subject").isEmpty()) {
                    throw new Bad(400, "A subject is needed");
                }
                String deadline = field(f, "deadline");
                JsonObject j = st.add("jielongs", obj("group_id", s(g, "id"), "subject", field(f, "subject"), "create_uid", me,
                        "expire_time", deadline.isEmpty() ? 0 : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(deadline).getTime() / 1000,
                        "posts", new JsonArray()));
                enter(j, me, field(f, "post_value"));
                JsonObject m = st.im.system(me, st.name(me), 1, s(g, "id"), "custom", s(j, "subject"), "", card(j), st.memberIds(g),
                        "groupName", s(g, "name"));
                j.addProperty("msg_id", s(m, "msgId"));
                return list(j, token);
            }
            case "addon_jielong/index/detail": {
                JsonObject j = st.need("jielongs", f.get("id"));
                JsonObject g = group(s(j, "group_id"), me);
                if (post) {
                    if (ended(j)) {
                        throw new Bad(400, "The sign-up list has ended");
                    }
                    enter(j, me, field(f, "post_value"));
                    st.im.system(me, st.name(me), 1, s(g, "id"), "notify", st.name(me) + " joined " + s(j, "subject"),
                            obj("optype", "jielong_post").toString(), card(j), st.memberIds(g), "groupName", s(g, "name"),
                            "sourceMsgId", s(j, "msg_id"));
                }
                return list(j, token);
            }
            case "app/vote/add": {
                JsonObject g = group(f.get("group_id"), me);
                if (!post) {
                    return "<form method=\"post\"><p>Title <input name=\"title\"></p><p>Options, one a line<br><textarea name=\"options\">"
                            + "</textarea></p><button>Start</button></form>";
                }
                JsonArray options = new JsonArray();
                for (String option : field(f, "options").split("\n")) {
                    if (!option.trim().isEmpty()) {
                        options.add(option.trim());
                    }
                }
                if (field(f, "title").isEmpty() || options.size() < 2) {
                    throw new Bad(400, "A title and two options are needed");
                }
                JsonObject v = st.add("votes", obj("group_id", s(g, "id"), "title", field(f, "title"), "create_uid", me,
                        "options", options, "choices", new JsonObject()));
                JsonObject link = obj("title", s(v, "title"), "desc", "Started by " + st.name(me), "icon", "",
                        "url_mobile", "[webserver]/app/vote/detail?id=" + s(v, "id") + "&token=[token]", "target_type", 1, "foot_title", "Vote");
                st.im.system(me, st.name(me), 1, s(g, "id"), "custom", s(v, "title"), "", obj("type", "link", "data", link).toString(),
                        st.memberIds(g), "groupName", s(g, "name"));
                return vote(v, token);
            }
            case "app/vote/detail": {
                JsonObject v = st.need("votes", f.get("id"));
                group(s(v, "group_id"), me);
                if (post) {
                    if (!field(f, "choice").matches("\\d+") || Integer.parseInt(field(f, "choice")) >= v.getAsJsonArray("options").size()) {
                        throw new Bad(400, "Pick an option");
                    }
                    v.getAsJsonObject("choices").addProperty(me, Integer.parseInt(field(f, "choice")));
                }
                return vote(v, token);
            }
            default:
                throw new Bad(404, "No such page");
        }
    }

    static String field(Map<String, String> f, String name) {
        return f.containsKey(name) ? f.get(name).trim() : "";
    }

    /** The group, which me must be a member of. */
    JsonObject group(String id, String me) {
        JsonObject g = st.need("groups", id);
        if (!st.isMember(g, me)) {
            throw new Bad(403, "Not a member of the group");
        }
        return g;
    }

    /** Me's entry on the list: a new one, or my earlier one changed. */
    void enter(JsonObject j, String me, String value) {
        st.userEntry(j.getAsJsonArray("posts"), me, "post_value", value);
    }

    static boolean ended(JsonObject j) {
        long end = j.get("expire_time").getAsLong();
        return end > 0 && end < Store.secs();
    }

    /** The list as its group message's extData. */
    String card(JsonObject j) {
        JsonArray posts = j.getAsJsonArray("posts"), shown = new JsonArray();
        for (int n = 0; n < posts.size(); n++) {
            if (n < 3 || n == posts.size() - 1) {
                shown.add(posts.get(n));
            }
        }
        return obj("type", "jielong", "data", obj("gid", s(j, "id"), "subject", s(j, "subject"), "create_uname", st.name(s(j, "create_uid")),
                "expire_time", j.get("expire_time"), "status", ended(j) ? 1 : 0, "is_mult", 0, "post_count", posts.size(),
                "post_user_count", posts.size(), "post_list", shown)).toString();
    }

    /** The list's page: its entries and, until the deadline, a form posting one to the list's detail page. */
    String list(JsonObject j, String token) {
        long end = j.get("expire_time").getAsLong();
        StringBuilder b = new StringBuilder("<h3>" + s(j, "subject") + "</h3><p>Started by " + st.name(s(j, "create_uid")) + ", "
                + (end == 0 ? "no deadline" : "until " + HttpApi.day(end, "yyyy-MM-dd HH:mm")) + "</p><ol>");
        for (JsonElement e : j.getAsJsonArray("posts")) {
            b.append("<li>").append(s(e.getAsJsonObject(), "name")).append(" ").append(s(e.getAsJsonObject(), "post_value")).append("</li>");
        }
        b.append("</ol>");
        if (ended(j)) {
            return b.append("<p>Ended</p>").toString();
        }
        return b.append("<form method=\"post\" action=\"detail?token=").append(token).append("&id=").append(s(j, "id"))
                .append("\"><input name=\"post_value\"> <button>Join</button></form>").toString();
    }

    /** The vote's page: its options with their counts, a form posting a choice to the vote's detail page. */
    String vote(JsonObject v, String token) {
        StringBuilder b = new StringBuilder("<h3>" + s(v, "title") + "</h3><p>Started by " + st.name(s(v, "create_uid"))
                + "</p><form method=\"post\" action=\"detail?token=" + token + "&id=" + s(v, "id") + "\">");
        JsonArray options = v.getAsJsonArray("options");
        for (int n = 0; n < options.size(); n++) {
            int count = 0;
            for (String voter : v.getAsJsonObject("choices").keySet()) {
                if (v.getAsJsonObject("choices").get(voter).getAsInt() == n) {
                    count++;
                }
            }
            b.append("<p><label><input type=\"radio\" name=\"choice\" value=\"").append(n).append("\">").append(options.get(n).getAsString())
                    .append(" (").append(count).append(")</label></p>");
        }
        return b.append("<button>Vote</button></form>").toString();
    }
}
