/*
 * Covers the main screen's conversation list and the ways into chats: unread counts and
 * notifications, app accounts merged into one row, mass messages and history search. setUp adds a
 * second app account followed by alice, logs her in and connects bob, so every test starts with
 * alice's main screen and an open peer. point and tabPoint read the badges that the assertions
 * compare, by building each conversation row through the adapter. App messages reach alice through
 * push, which posts to the web API the way an app's server does.
 */
package com.garvavan.teamwork.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.SettingItemHolder;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static com.garvavan.teamwork.AppRun.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation list and what leads into chats, as alice (alice/alice123) meets them on the main screen, with bob
 * (u2) and carol (u3) on raw sockets and app messages pushed to the stand-in's web API as an app's server does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDConversationJobsTest {
    /**
     * A new AppRun per test; setUp relies on it for the server, the login and bob.
     */
    @Rule
    public AppRun run = new AppRun();
    QDMainActivity main;
    AppRun.Peer bob;

    @Before
    public void setUp() throws Exception {
        // The added account acc2 ("IT Desk") sits next to the seed's account, which shows as
        // "Company News" in appSessionsMergeIntoOneRow.
        main = run.start(seed -> seed.getAsJsonArray("accs").add(acc("acc2", "IT Desk"))).login("alice", "alice123");
        // Bob is connected in setUp, so every test can use him as the sender or receiver.
        bob = run.peer("bob", "bob123");
    }

    static JsonObject acc(String id, String name) {
        JsonObject acc = new JsonObject();
        acc.addProperty("id", id);
        acc.addProperty("name", name);
        // Listing u1 as a follower means alice receives this account's pushes.
        acc.add("followers", com.google.gson.JsonParser.parseString("[\"u1\"]"));
        return acc;
    }

    /** The conversation row of the given name: its unread count, "" when it shows none; null without the row. */
    String point(String name) {
        // lv_list on the main screen is the conversation list.
        ListView list = main.findViewById(R.id.lv_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A new view is built for each row, so the text read is what the adapter holds now.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                TextView point = row.findViewById(R.id.tv_point);
                // A hidden badge counts as no unread messages and is returned as "".
                return point.getVisibility() == View.VISIBLE ? point.getText().toString() : "";
            }
        }
        // null is kept apart from "" so callers can tell a missing row from a row with nothing
        // unread.
        return null;
    }

    String tabPoint() {
        // The message tab's badge follows the same rule as point: "" when hidden.
        return main.msgPointText.getVisibility() == View.VISIBLE ? main.msgPointText.getText().toString() : "";
    }

    @Test
    public void receivedMessageRaisesUnreadUntilTheRowIsOpened() throws Exception {
        bob.send("u1", "text", "Are you there?");
        bob.send("u1", "text", "Call me");
        // Two messages from bob give an unread count of "2" on his row, and the same total on the
        // tab.
        await(() -> "2".equals(point("Bob Li")));
        assertEquals("2", tabPoint());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        // Every posted notification's content text is gathered so both message texts can be
        // checked regardless of order.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            texts.add(shadowOf(notification).getContentText().toString());
        }
        // One notification per message: two sends give two notifications.
        assertEquals(2, texts.size());
        assertTrue(texts.toString(), texts.contains("Are you there?") && texts.contains("Call me"));

        QDPersonChatActivity chat = openRow(main, "Bob Li");
        // Back closes the chat, and the main screen's resume is called by hand because returning
        // from the chat is what refreshes the badges.
        chat.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals("", point("Bob Li"));
        assertEquals("", tabPoint());
    }

    /** An app's server (bob's client here) pushes a message to alice through the web API. */
    void push(String accId, String title) throws Exception {
        // The post goes through bob's HTTP client to api/im/custom.html with alice (u1) as
        // receiver; the content value is not checked here.
        bob.http("api/im/custom.html", "acc_id", accId, "recver", "u1", "title", title, "content", "x");
    }

    @Test
    public void appSessionsMergeIntoOneRow() throws Exception {
        QDSettingActivity settings = open(AppRun.menu(main, "Settings"));
        // The merge switch is flipped before either push, so both arrive already merged.
        click(new SettingItemHolder(settings.appMergeView).switchView);
        push("acc1", "Quarterly results");
        push("acc2", "Printer fixed");
        final String merged = main.getString(R.string.app_msg);
        // Two pushes, one from each account, give a count of "2" on the single row labelled
        // app_msg.
        await(() -> "2".equals(point(merged)));
        // With merging on, neither account keeps its own row, so point returns null for each.
        assertEquals(null, point("Company News"));
        assertEquals(null, point("IT Desk"));

        QDAppSessionActivity apps = openRow(main, merged);
        // The merged screen lists one entry per account: 2 for acc1 and acc2.
        assertEquals(2, apps.adapter.getCount());
    }

    @Test
    public void massMessageReachesTwoReceivers() throws Exception {
        // Carol messages alice too, so both peers have conversations before the picker opens.
        AppRun.Peer carol = run.peer("carol", "carol123");
        bob.send("u1", "text", "hi");
        carol.send("u1", "text", "hi");
        // Waiting only for carol's row is enough because bob's message was sent first.
        await(() -> point("Carol Wang") != null);
        QDMassMessageSendActivity page = open(AppRun.menu(main, main.getString(R.string.mass_messages)));
        click(page.receiverText);
        QDSelectContactActivity picker = open(next(QDSelectContactActivity.class));
        AppRun.clickRow(picker.listView, "Bob Li");
        AppRun.clickRow(picker.listView, "Carol Wang");
        click(picker.sureButton);
        // The picker's result carries both receivers back to the mass-message page.
        AppRun.result(page, picker);
        page.inputEdit.setText("Office closed tomorrow");
        click(page.tvTitleRight);
        // Each receiver gets the same text with u1 as sender; the loop reads bob first, then
        // carol.
        for (AppRun.Peer peer : new AppRun.Peer[]{bob, carol}) {
            JsonObject got = peer.next("receiveMsg").getAsJsonObject("msg");
            assertEquals("Office closed tomorrow", got.get("text").getAsString());
            assertEquals("u1", got.get("senderAccount").getAsString());
        }
        // The page closes once the send has gone through.
        await(page::isFinishing);
    }

    @Test
    public void historySearchOpensTheChatAtTheHit() throws Exception {
        // Thirty messages, with the hit at the 5th (i == 5), so it lies well back in the history.
        for (int i = 1; i <= 30; i++) {
            bob.send("u1", "text", i == 5 ? "Budget numbers attached" : "Note " + i);
        }
        // All 30 are unread; the wait makes sure every message has arrived before searching.
        await(() -> "30".equals(point("Bob Li")));
        // AppRun.search runs the search from the main screen for "Budget" and opens the result
        // entry of type 5, which leads to the chat.
        final QDPersonChatActivity chat = AppRun.search(main, "Budget", e -> e.getType() == 5);
        // The 5th message is at zero-based position 4, which the chat keeps as its scroll target.
        assertEquals(4, chat.scrollTargetPosition);
        assertEquals("Budget numbers attached", chat.chatAdapter.getItem(4).getText());
        // The list goes to the hit once it is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After 200 ms of idle main looper the list shows the hit at the top.
        assertEquals(4, chat.messageList.getFirstVisiblePosition());
    }
}
