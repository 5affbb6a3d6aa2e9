/*
 * Robolectric tests that drive a chat's message menu through the UI as alice, while bob and carol
 * connect as peers that send messages and read the events that reach them. Before each test, alice
 * is logged in and both peers connect. Every test reaches its menu item the same way: longPress
 * waits for the message's row view and long-presses it, items reads the popup's titles, and choose
 * clicks the matching one. Each test then checks the event the peer reads next, or polls the
 * chat's adapter and views with await until the expected state appears.
 */
package com.garvavan.teamwork.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static com.garvavan.teamwork.AppRun.openRow;
import static com.garvavan.teamwork.AppRun.sendText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message menu of a chat, opened by a long-press on a message as alice (alice/alice123, owner of g1) does it,
 * with bob (u2, manager of g1) and carol (u3) on raw sockets as the other sides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDChatMenuJobsTest {
    @Rule
    public AppRun run = new AppRun();
    QDMainActivity main;
    AppRun.Peer bob;
    AppRun.Peer carol;

    @Before
    public void setUp() throws Exception {
        main = run.start(null).login("alice", "alice123");
        bob = run.peer("bob", "bob123");
        carol = run.peer("carol", "carol123");
    }

    /** A long-press on the message's content, as the user does; the menu that opens. */
    static PopupWindow longPress(QDChatActivity chat, final String msgId) {
        try {
            // Polls until the adapter has drawn a row view for this message; a timeout or other
            // checked exception becomes an AssertionError, so the helper needs no throws clause
            // and still fails the test.
            await(() -> chat.chatAdapter.viewCache.get(msgId) != null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        View content = chat.chatAdapter.viewCache.get(msgId);
        // The press goes to the row's tv_content view when it has one; rows without that view are
        // pressed on the row view itself.
        View anchor = content.findViewById(R.id.tv_content);
        (anchor != null ? anchor : content).performLongClick();
        // The looper is run so the popup is shown before the latest popup window is read.
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    static List<String> items(PopupWindow popup) {
        // The titles are the children of the first child of the popup's content view, read in
        // order; each child is cast to TextView.
        ViewGroup items = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The item of the message's menu with the given title, chosen. */
    static void choose(QDChatActivity chat, String msgId, int title) throws Exception {
        PopupWindow popup = longPress(chat, msgId);
        // indexOf gives -1 when the title is absent, and the assertion message then lists the
        // titles that were shown.
        int at = items(popup).indexOf(chat.getString(title));
        assertTrue(items(popup).toString(), at >= 0);
        // The index from items matches the child index because items walks the same children in
        // the same order.
        click(((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(at));
        assertFalse(popup.isShowing());
    }

    /** Carol picked on the forward picker the chat opened, and the forward confirmed. */
    static void forwardToCarol(QDChatActivity chat) throws Exception {
        // The picker is opened from the intent the chat started; Carol is picked by display name,
        // then the picker and its warning dialog are both confirmed.
        final QDSelectContactActivity picker = open(next(QDSelectContactActivity.class));
        AppRun.clickRow(picker.listView, "Carol Wang");
        click(picker.sureButton);
        click(picker.getWarnDialog().sureView);
    }

    /**
     * Adapter position 0 is the oldest message loaded in the chat.
     */
    String id(QDChatActivity chat, int position) {
        return chat.chatAdapter.getItem(position).getMsgId();
    }

    @Test
    public void revokeASentMessage() throws Exception {
        bob.send("u1", "text", "Morning");
        final QDPersonChatActivity chat = openRow(main, "Bob Li");
        // Nothing is long-pressed yet, so the popup that longPress reads later must come from this
        // test.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        sendText(chat, "Oops, typo");
        // Waiting for bob to receive it ensures the sent message reached the server before it is
        // revoked; it sits at position 1, after bob's "Morning" at 0.
        bob.next("receiveMsg");
        // Only my own messages can be recalled.
        PopupWindow received = longPress(chat, id(chat, 0));
        assertFalse(items(received).contains(chat.getString(R.string.str_revoke)));
        received.dismiss();

        choose(chat, id(chat, 1), R.string.str_revoke);
        // Bob is told of the revoke with the same message id.
        assertEquals(id(chat, 1), bob.next("messageCanceled").get("msgId").getAsString());
        // A revoked message stays at its position; only its type turns to "cancel".
        await(() -> "cancel".equals(chat.chatAdapter.getItem(1).getType()));
    }

    @Test
    public void removeForAllInAGroup() throws Exception {
        // The group chat is reached through search, taking the result whose type is 2.
        final QDGroupChatActivity chat = AppRun.search(main, "Project", e -> e.getType() == 2);
        final String msgId = bob.send("g1", "text", "Wrong chat").get("msgId").getAsString();
        // Carol is a member of g1 and reads the message first, so the next event she reads is the
        // deletion.
        carol.next("receiveMsg");
        choose(chat, msgId, R.string.str_drop_msg);
        assertEquals(msgId, carol.next("deleteMessage").get("msgId").getAsString());
        // Unlike a revoke, removal takes the message out of the adapter, so its index becomes -1.
        await(() -> chat.chatAdapter.indexOfMessage(msgId) == -1);
    }

    @Test
    public void forwardOneReceivedMessage() throws Exception {
        carol.send("u1", "text", "Hi Alice");
        String msgId = bob.send("u1", "text", "Meeting at 3").get("msgId").getAsString();
        QDPersonChatActivity chat = openRow(main, "Bob Li");
        choose(chat, msgId, R.string.str_forward);
        forwardToCarol(chat);
        JsonObject got = carol.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("Meeting at 3", got.get("text").getAsString());
        // The forwarded copy is sent under alice's account u1, not bob's.
        assertEquals("u1", got.get("senderAccount").getAsString());
    }

    @Test
    public void mergedForwardOfASentAndAReceivedMessage() throws Exception {
        carol.send("u1", "text", "Hi Alice");
        String msgId = bob.send("u1", "text", "Plan A").get("msgId").getAsString();
        final QDPersonChatActivity chat = openRow(main, "Bob Li");
        sendText(chat, "Plan B");
        choose(chat, msgId, R.string.str_multi);
        // In multi-select mode, alice's "Plan B" at adapter position 1 is ticked; ListView
        // children are counted from the first visible row, so with first visible position 0 it is
        // child 1.
        click(chat.messageList.getChildAt(1 - chat.messageList.getFirstVisiblePosition()).findViewById(R.id.iv_check));
        click(chat.findViewById(R.id.tv_forward));
        ViewGroup sheet = chat.forwardPopup.itemsLayout;
        // The second item of the forward sheet is taken; the message carol receives must have type
        // "mergeforward" and hold both texts.
        click(sheet.getChildAt(1));
        forwardToCarol(chat);
        JsonObject got = carol.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("mergeforward", got.get("type").getAsString());
        String content = got.get("content").getAsString();
        assertTrue(content, content.contains("Plan A") && content.contains("Plan B"));
    }

    @Test
    public void quoteAReceivedMessage() throws Exception {
        String msgId = bob.send("u1", "text", "Which room?").get("msgId").getAsString();
        QDPersonChatActivity chat = openRow(main, "Bob Li");
        choose(chat, msgId, R.string.str_cite);
        // Choosing an item does not also run the close path, which opens a text on its own page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(View.VISIBLE, chat.citeLayout.getVisibility());
        assertEquals("Which room?", chat.citeContentText.getText().toString());
        sendText(chat, "Room 2");
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        // The reply points at the quoted message by sourceMsgId, and its extData carries the
        // quoted sender's name.
        assertEquals(msgId, got.get("sourceMsgId").getAsString());
        assertTrue(got.get("extData").getAsString().contains("Bob Li"));
    }

    @Test
    public void collectAReceivedMessage() throws Exception {
        String msgId = bob.send("u1", "text", "Wifi password: teamwork").get("msgId").getAsString();
        QDPersonChatActivity chat = openRow(main, "Bob Li");
        choose(chat, msgId, R.string.str_collection);
        JsonArray records = collections();
        assertEquals(msgId, records.get(0).getAsJsonObject().get("msgid").getAsString());
        assertEquals("Bob Li", records.get(0).getAsJsonObject().get("sendername").getAsString());
    }

    @Test
    public void collectAReceivedFileKeepsItsFileId() throws Exception {
        // The file message carries a fileInfo JSON with file id f7, which the collection record
        // must keep.
        String msgId = bob.send("u1", "file", "[File]", "fileInfo", "{\"fileid\":\"f7\",\"name\":\"plan.txt\",\"size\":4,\"url\":\"/files/f7/plan.txt\"}")
                .get("msgId").getAsString();
        QDPersonChatActivity chat = openRow(main, "Bob Li");
        choose(chat, msgId, R.string.str_collection);
        assertEquals("f7", collections().get(0).getAsJsonObject().get("fileid").getAsString());
    }

    /** Alice's collections as the server holds them, once there are any. */
    private JsonArray collections() throws Exception {
        // A second connection logged in as alice asks the server for the collections directly,
        // bypassing the UI.
        AppRun.Peer alice = run.peer("alice", "alice123");
        final JsonArray records = new JsonArray();
        await(() -> {
            // A poll that finds no records adds nothing, and the first non-empty poll ends the
            // wait, so records ends up holding a single response.
            records.addAll(alice.call("getCollections").getAsJsonArray("data"));
            return records.size() > 0;
        });
        return records;
    }

    @Test
    public void pinAReceivedAndASentMessage() throws Exception {
        final QDGroupChatActivity chat = AppRun.search(main, "Project", e -> e.getType() == 2);
        String msgId = bob.send("g1", "text", "Release on Friday").get("msgId").getAsString();
        // Pinning bob's message shows it in the chat's top bar, which is awaited next.
        choose(chat, msgId, R.string.top_or_untop);
        final TextView pinned = chat.topMessageView.findViewById(R.id.tv_name);
        await(() -> chat.topMessageView.getVisibility() == View.VISIBLE && "Release on Friday".equals(pinned.getText().toString()));
        sendText(chat, "Freeze on Thursday");
        // Bob reading the message confirms alice's text was sent before it is pinned.
        bob.next("receiveMsg");
        // The last adapter position holds alice's just-sent "Freeze on Thursday".
        choose(chat, id(chat, chat.chatAdapter.getCount() - 1), R.string.top_or_untop);
        // With both pinned, the chat holds two pinned message ids.
        await(() -> chat.topMessageIds.size() == 2);
    }
}
