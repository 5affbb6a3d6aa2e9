/*
 * Drives the app from a logged-in main screen through three flows and checks each result both on
 * screen and through the server. Each test starts the app through the AppRun rule, logs in, and
 * opens a second user as a Peer that can post over HTTP and read pushed events. The peer acts
 * first, then the test clicks views, opens the Intents the app fires, and waits for asynchronous
 * results before it asserts. The flows are an account's article reaching its chat, menu page and
 * article list; a schedule found in the inbox search and completed; and a group QR payload scanned
 * and joined.
 */
package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDGroupDao;
import com.eldanix.base.model.QDAccHistoryModel;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Work jobs beside the chats, from the main screen against the stand-in: an official account's chat, menus and
 * articles; the inbox search; joining a group by its QR code. Bob (bob/bob123) is the other side on a raw socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDAccJobsTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own AppRun. Start,
     * login, peer and the static helpers all work through it.
     */
    @Rule
    public AppRun run = new AppRun();

    @Test
    public void anOfficialAccountOpensIntoItsChatWithMenusAndItsPageWithArticles() throws Exception {
        QDMainActivity main = run.start(null).login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // The account's editor sends its followers the news.
        bob.http("api/im/custom.html", "acc_id", "acc1", "title", "Weekly news", "content", "The new office opens");
        // The article is posted before the row is opened, so the account's conversation and its
        // first chat item exist when the chat opens.
        QDAccChatActivity chat = AppRun.openRow(main, "Company News");
        assertTrue(chat.adapter.getItem(0).contains("Weekly news"));

        LinearLayout menus = chat.findViewById(R.id.ll_menu);
        // The menus arrive after the chat opens, so the test waits on the count instead of reading
        // it at once; exactly one menu, Home, is expected.
        await(() -> menus.getChildCount() == 1);
        assertEquals("Home", ((TextView) menus.getChildAt(0)).getText().toString());
        click(menus.getChildAt(0));
        // Clicking the menu fires an Intent to QDWebActivity rather than opening it. next returns
        // that Intent so its webUrl extra can be checked, and page returns the HTML served at that
        // URL.
        String url = next(QDWebActivity.class).getStringExtra("webUrl");
        assertTrue(url, url.endsWith("/files/acc1/home.html"));
        String home = AppRun.page(url);
        assertTrue(home, home.contains("<h1>Company News</h1>") && home.contains("Welcome"));

        // The title bar's right button leads to the account's detail page, which lists its
        // articles.
        click(chat.tvTitleRight);
        QDAccDetailActivity detail = open(next(QDAccDetailActivity.class));
        ListView articles = detail.findViewById(R.id.lv_list);
        await(() -> articles.getCount() == 1);
        // Each list item reads as the article title, a newline, then its intro, which is the same
        // intro checked on the article below.
        assertEquals("Welcome\nWelcome to Eldan Works", articles.getItemAtPosition(0));
        // An article opens its page with the article, which the page shares.
        AppRun.clickRow(articles, 0);
        Intent page = next(QDWebActivity.class);
        // The article travels as a Serializable extra beside the URL, so the web page holds the
        // article itself.
        QDAccHistoryModel article = (QDAccHistoryModel) page.getSerializableExtra("accArticle");
        assertEquals("Welcome to Eldan Works", article.getIntro());
        // The page shows the article's text.
        String text = AppRun.page(page.getStringExtra("webUrl"));
        assertTrue(text, text.contains("<h1>Welcome</h1>") && text.contains("Our news, notices and stories"));
    }

    @Test
    public void aScheduleIsFoundInTheInboxSearchAndMarkedDone() throws Exception {
        QDMainActivity main = run.start(null).login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // Begin is one day (86400 s) ahead in epoch seconds and the schedule lasts an hour (3600
        // s), so it is still pending when searched. For example, 1,700,000,000,000 ms now gives
        // begin 1,700,086,400 and end 1,700,090,000.
        long begin = System.currentTimeMillis() / 1000 + 86400;
        bob.http("api/schedule/create.html", "name", "Design review", "begin_time", begin, "end_time", begin + 3600, "recv", "[\"u1\"]");

        // The search runs from the editor's search action, as a keyboard's search key would fire
        // it. The lowercase query is expected to match "Design review".
        QDSearchInboxActivity search = open(AppRun.menu(main, "Search inbox"));
        EditText input = search.findViewById(R.id.et_search);
        input.setText("design");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> search.listView.getCount() == 1);
        // The row view is built straight from the adapter so that its action button can be
        // clicked.
        View row = search.adapter.getView(0, null, search.listView);
        assertTrue(AppRun.shows(row, "Design review"));
        click(row.findViewById(R.id.tv_action));
        // Marking the schedule done takes it out of the pending results, so a count of zero plus
        // the completion toast shows the action went through.
        await(() -> search.listView.getCount() == 0);
        assertEquals(search.getString(R.string.deal_had_completed), ShadowToast.getTextOfLatestToast());

        // The stand-in files it as dealt with (status 3).
        final String[] dealt = new String[1];
        // This asks the server directly, outside the UI, for status 3 with the same keyword. One
        // entry shows the schedule was filed on the server, not only removed from the list.
        QDClient.getInstance().getWorkManager().getInboxList("design", 3, 1, 1, new QDResultCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                dealt[0] = result;
            }

            @Override
            public void onError(String error) {
                // Errors fill the same holder, so the wait below ends on failure too instead of
                // hanging.
                dealt[0] = error;
            }
        });
        // The one-element array stays null until a callback runs, and that is what the wait
        // checks.
        await(() -> dealt[0] != null);
        assertEquals(1, JsonParser.parseString(dealt[0]).getAsJsonArray().size());
    }

    @Test
    public void aGroupsQrCodeJoinsTheGroup() throws Exception {
        // Dave is not in the Project Team.
        QDMainActivity main = run.start(null).login("dave", "dave123");
        // Bob's connection is opened before the scan so that the memberJoined event can be read
        // from it afterwards.
        AppRun.Peer bob = run.peer("bob", "bob123");
        QDScanActivity scan = open(AppRun.menu(main, main.getString(R.string.str_scan)));
        // The camera reads the group's code, as QDQrcodeActivity shows it.
        scan.onScanned("{\"app\":3,\"id\":\"g1\",\"name\":\"Project Team\",\"avatar\":\"\",\"desc\":\"Our project\"}");
        QDAddContactActivity join = open(next(QDAddContactActivity.class));
        assertEquals(main.getString(R.string.add_public_group), join.tvTitleBack.getText().toString());
        // The right button sends the join, and the page finishing marks the request's return.
        click(join.tvTitleRight);
        await(join::isFinishing);

        // Bob, already in the group, gets the join pushed to him: it names group g1 and u4, the
        // joining user, as its first member.
        JsonObject joined = bob.next("memberJoined");
        assertEquals("g1", joined.get("groupId").getAsString());
        assertEquals("u4", joined.getAsJsonArray("members").get(0).getAsJsonObject().get("user_id").getAsString());
        // The group reaches the local database after the join, so the lookup is waited on rather
        // than asserted at once.
        await(() -> QDGroupDao.getInstance().getGroupById("g1") != null);
    }
}
