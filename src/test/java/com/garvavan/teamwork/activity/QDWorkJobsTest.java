/*
 * Signs alice in on a seeded server whose first portal showcase gets an extra web app, News, and
 * then drives the work tab, the all-apps screen, a web page's bridge calls and an app session's
 * chat. setUp runs before each test, so every test starts from the main screen with the same seed.
 * The helpers work on the WebView's shadow: call finds the object registered as "IMClient" and
 * invokes its function method with JSON, and result reads the app's reply back from the last URL
 * the WebView loaded. names reads the first non-empty text of each list row.
 */
package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDWebFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.workApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Work and web jobs as alice takes them from the main screen: the work tab's apps from the server's portal (one of
 * them, added here, a web app), the all-apps screen, a web app's page calling the app's JS bridge (the page's script
 * is played by the test, as the page would call it), and an app's pushed message opening its chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDWorkJobsTest {
    @Rule
    public AppRun run = new AppRun();
    QDMainActivity main;

    @Before
    public void setUp() throws Exception {
        run.start(seed -> {
            JsonObject news = new JsonObject();
            news.addProperty("code", "news");
            news.addProperty("name", "News");
            news.addProperty("icon", "");
            news.addProperty("mobile_target_url", "[webserver]/app/news.html");
            news.addProperty("mobile_target_type", 1);
            seed.getAsJsonArray("portals").get(0).getAsJsonObject().getAsJsonObject("detail").getAsJsonArray("showcase")
                    .get(0).getAsJsonObject().getAsJsonArray("list").add(news);
        });
        // The main screen after login; each test drives the app from here.
        main = run.login("alice", "alice123");
    }

    @Test
    public void workTabShowsThePortalsAppsAndNoticesAndTheirLinksStart() throws Exception {
        // workApp taps the named app on the work tab and returns the intent it started.
        Intent link = workApp(main, "Cloud Drive");
        View work = main.fragments[2].getView();
        // The three seeded apps come first in their order, then News, appended by setUp.
        assertEquals(List.of("Schedule", "Attendance", "Cloud Drive", "News"), names(AppRun.appGrid(work, "News")));
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Cloud Drive's link is started as a VIEW intent on its custom-scheme URL.
        assertEquals("qdim://cloud", link.getDataString());
        Intent web = workApp(main, "News");
        assertEquals(QDWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + run.server.getHttpPort() + "/app/news.html", web.getStringExtra("webUrl"));
        // The notices block lists what its list_url answers.
        await(() -> AppRun.shows(work, "Office closed on Friday"));
    }

    @Test
    public void allAppsScreenListsTheServersAppsAndOpensOne() throws Exception {
        // Tab and fragment index 2 is the work tab. The grid is loaded later, so the test waits
        // for it before opening the all-apps screen from the title bar.
        click(main.tabViews[2]);
        View work = main.fragments[2].getView();
        await(() -> AppRun.appGrid(work, "Schedule") != null);
        click(work.findViewById(R.id.iv_title_right));
        QDAppListActivity all = AppRun.open(next(QDAppListActivity.class));
        await(() -> all.listView.getAdapter() != null);
        // News, added only to the portal showcase in setUp, is absent from this list.
        assertEquals(List.of("Schedule", "Attendance", "Cloud Drive"), names(all.listView));
        // Row 1 is Attendance, whose link is the qdim sign URL.
        AppRun.clickRow(all.listView, 1);
        assertEquals("qdim://sign", next().getDataString());
    }

    @Test
    public void webPageUsesTheBridge() throws Exception {
        QDWebActivity page = AppRun.open(workApp(main, "News"));
        QDWebFragment web = page.webFragment;

        // With no params, the call JSON has no params key at all, not a JSON null.
        call(web, "getLoginInfo", "onLogin", null);
        JsonObject login = result(web, "onLogin");
        assertEquals("u1", login.getAsJsonObject("data").get("id").getAsString());
        assertEquals("Alice Chen", login.getAsJsonObject("data").get("name").getAsString());

        call(web, "setWindow", "onSet", "{\"title\":\"Team news\",\"rightMenu\":[{\"text\":\"Share\",\"event\":\"share()\"}]}");
        assertEquals("Team news", web.titleBackText.getText().toString());
        assertEquals("Share", web.titleRightText.getText().toString());
        // The menu entry's event string is run by loading it as a javascript: URL.
        click(web.titleRightText);
        assertEquals("javascript:share()", shadowOf((WebView) web.webView.getView()).getLastLoadedUrl());

        // openWindow starts a new web screen with the resolved URL and title. Its closeWindow
        // params, once handed back to the first page, reach that page's onClosed callback.
        call(web, "openWindow", "onClosed", "{\"url\":\"[webserver]/app/article.html\",\"title\":\"Article\"}");
        QDWebActivity article = AppRun.open(next(QDWebActivity.class));
        assertEquals("Article", article.webFragment.titleBackText.getText().toString());
        call(article.webFragment, "closeWindow", "onClose", "{\"liked\":1}");
        AppRun.result(page, article);
        assertEquals(1, result(web, "onClosed").get("liked").getAsInt());
    }

    @Test
    public void aPagesToastWithoutADurationShows() throws Exception {
        QDWebFragment web = AppRun.<QDWebActivity>open(workApp(main, "News")).webFragment;
        // The toast is given no duration, and it still shows, with the message in the toast view's
        // tv_content text.
        call(web, "toast", "onToast", "{\"message\":\"Saved\"}");
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_content);
        assertEquals("Saved", text.getText().toString());
    }

    @Test
    public void anAppsPushedMessageOpensItsChat() throws Exception {
        // Bob's client creates a schedule for alice; the schedule app tells her in an app session.
        run.peer("bob", "bob123").http("api/schedule/create.html", "name", "Design review", "begin_time", 1900000000,
                "end_time", 1900003600, "recv", "[\"u1\"]");
        // The session list fills in later, when the app's message arrives, so the test waits for
        // its first row.
        await(() -> main.adapter.getCount() > 0);
        AppRun.clickRow(main.listView, 0);
        Activity chat = AppRun.open(next(QDAppChatActivity.class));
        List<String> rows = names((ListView) chat.findViewById(R.id.lv_list));
        // The chat holds just the one message, and it mentions the schedule's name.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Design review"));
    }

    // ---- helpers ----

    static List<String> names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        // Each row is built fresh with a null convertView. Its first TextView with text is taken,
        // so a row without one fails with an index error.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<View> texts = AppRun.views(list.getAdapter().getView(i, null, list), v -> v instanceof TextView && ((TextView) v).length() > 0);
            names.add(((TextView) texts.get(0)).getText().toString());
        }
        return names;
    }

    /** The page's script calls the bridge the app gives it as "IMClient". */
    static void call(QDWebFragment web, String fun, String callback, String params) throws Exception {
        // The bridge's class is not named here, so its function(String) method is found by name
        // and invoked reflectively.
        Object bridge = shadowOf((WebView) web.webView.getView()).getJavascriptInterface("IMClient");
        JsonObject call = new JsonObject();
        call.addProperty("fun", fun);
        call.addProperty("callback", callback);
        if (params != null) {
            call.add("params", JsonParser.parseString(params));
        }
        bridge.getClass().getMethod("function", String.class).invoke(bridge, call.toString());
        // Replies to the page are posted, so idle runs them before the caller reads the result.
        idle();
    }

    /** What the app handed back to the page's callback. */
    static JsonObject result(QDWebFragment web, String callback) {
        // The reply is the last URL the WebView loaded, in the form javascript:onLogin({...}).
        String url = shadowOf((WebView) web.webView.getView()).getLastLoadedUrl();
        String prefix = "javascript:" + callback + "(";
        // A reply meant for another callback fails here, with the actual URL as the message.
        assertTrue(url, url.startsWith(prefix));
        // Drops the prefix and the closing parenthesis, leaving the JSON argument.
        return JsonParser.parseString(url.substring(prefix.length(), url.length() - 1)).getAsJsonObject();
    }
}
