/*
 * Drives the contacts tab through its real screens: presence icons, the organisation tree, adding
 * friends and groups, handling join and friend requests, deleting a friend, the blacklist, labels
 * and search. Each test first calls start, which logs alice in through the AppRun rule and sets
 * main and contacts, because every later step and both helpers read those two fields. Other users
 * act as AppRun.Peer objects, over their own socket or HTTP calls, and the test reads what reaches
 * them with peer.next for a named kind of event. Server replies arrive asynchronously, so the code
 * waits with AppRun.await before each check. next(Class) takes the intent most recently started
 * for a screen, and AppRun.open turns it into a live activity that the test then drives.
 */
package com.garvavan.teamwork.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDContactFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.clickRow;
import static com.garvavan.teamwork.AppRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts jobs as alice (alice/alice123) takes them from the main screen's contacts tab, with bob (bob/bob123) on the
 * other side where the job has one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDContactJobsTest {
    /**
     * A new AppRun per test supplies the server, the login and the peers, so no state carries over
     * between tests.
     */
    @Rule
    public AppRun run = new AppRun();
    /**
     * The logged-in main screen, set by start and used for resource strings, badges and menus.
     */
    QDMainActivity main;
    /**
     * The fragment behind the contacts tab, set by start; its listView is the list that most
     * assertions search.
     */
    QDContactFragment contacts;

    /**
     * Alice logs in to a stand-in started from the seed (changed by edit, when given) and opens the contacts tab.
     */
    void start(Consumer<JsonObject> edit) throws Exception {
        // The seed edit runs before login, so the app's first load already sees the changed data.
        main = run.start(edit).login("alice", "alice123");
        // The tab is clicked before fragments[1] is read, so the contacts fragment is in place
        // when the cast runs.
        click(main, R.id.tv_tab_contact);
        // The cast assumes slot 1 holds the contacts fragment; any other type there would throw
        // ClassCastException.
        contacts = (QDContactFragment) main.fragments[1];
    }

    @Test
    public void orgTreeLeadsToAUsersDetailAndFriendsShowPresence() throws Exception {
        // null leaves the seed unchanged.
        start(null);
        // Bob comes online and goes offline: his row on the contacts tab tells which.
        AppRun.Peer bob = run.peer("bob", "bob123");
        // Presence is pushed to the app, so the row is polled until its end icon becomes the
        // online mipmap.
        AppRun.await(() -> statusIcon(contacts.listView, "Bob Li") == R.mipmap.ic_status_online);
        // Closing bob's socket is the only step that takes him offline; the next wait depends on
        // the server noticing the closed socket.
        bob.sock.close();
        AppRun.await(() -> statusIcon(contacts.listView, "Bob Li") == R.mipmap.ic_status_offline);

        // The company's name heads its block; the row under it is the whole company.
        clickRow(contacts.listView, AppRun.row(contacts.listView, "Eldan Works") + 1);
        // The row click starts QDContactActivity, and next picks up the intent it started.
        QDContactActivity company = AppRun.open(next(QDContactActivity.class));
        ListView list = company.findViewById(R.id.lv_list);
        // Departments load after the screen opens, so the row is awaited before it is clicked;
        // clickRow on a missing row would have nothing to tap.
        AppRun.await(() -> AppRun.row(list, "Engineering") >= 0);
        clickRow(list, "Engineering");
        // Clicking a department loads its members into the same list, so bob's row has to be
        // awaited too.
        AppRun.await(() -> AppRun.row(list, "Bob Li") >= 0);
        clickRow(list, "Bob Li");
        QDUserDetailActivity detail = AppRun.open(next(QDUserDetailActivity.class));
        AppRun.await(() -> "Bob Li".equals(detail.name.getText().toString()));
        // The department and the job title are checked in two different views of the detail
        // screen.
        assertTrue(AppRun.shows(detail.container, "Engineering"));
        assertTrue(AppRun.shows(detail.fieldLayout, "Lead"));
    }

    @Test
    public void addFriendFindsAUserAndSendsTheRequest() throws Exception {
        start(null);
        AppRun.Peer dave = run.peer("dave", "dave123");
        // The helper returns the list straight after the search action, so the result row has to
        // be awaited.
        ListView results = addFriendOrGroup("dave");
        AppRun.await(() -> AppRun.row(results, "Dave Zhao") >= 0);
        clickRow(results, "Dave Zhao");
        QDUserDetailActivity detail = AppRun.open(next(QDUserDetailActivity.class));
        // The detail fills user in after a fetch, and the add-friend click waits for that.
        AppRun.await(() -> detail.user != null);
        click(detail.addFriend);
        QDAddContactActivity request = AppRun.open(next(QDAddContactActivity.class));
        AppRun.type(request, R.id.et_input, "Alice from Engineering");
        click(request, R.id.tv_title_right);
        // The request screen finishes only after sending, so by the time this wait ends the apply
        // has gone out.
        AppRun.await(request::isFinishing);
        // The apply's id is the requester, u1, which is alice as the other tests show, and
        // validation carries the text typed into et_input.
        JsonObject apply = dave.next("apply").getAsJsonObject("apply");
        assertEquals("u1", apply.get("id").getAsString());
        assertEquals("Alice from Engineering", apply.get("validation").getAsString());
    }

    @Test
    public void addGroupAsksItsAdminsToLetAliceIn() throws Exception {
        // Carol's public "Sales Team" asks its admins first.
        start(seed -> seed.getAsJsonArray("groups").add(JsonParser.parseString("{\"id\":\"g2\",\"name\":\"Sales Team\","
                + "\"owner\":\"u3\",\"type\":0,\"is_public\":1,\"is_request\":1,\"members\":{\"u3\":{\"role\":1}}}")));
        // Carol is connected before the search so that the group request reaches her as the owner
        // u3 set in the seed edit.
        AppRun.Peer carol = run.peer("carol", "carol123");
        ListView results = addFriendOrGroup("sales");
        // The row label joins the contact_group string to the name; for example, a prefix "Group"
        // gives "Group: Sales Team".
        String row = main.getString(R.string.contact_group) + ": Sales Team";
        AppRun.await(() -> AppRun.row(results, row) >= 0);
        clickRow(results, row);
        // No form opens for a group: the row click sends the request, and the send_success toast
        // is the sign that it went.
        AppRun.await(() -> main.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject apply = carol.next("apply").getAsJsonObject("apply");
        assertEquals(1, apply.get("type").getAsInt());
        assertEquals("u1", apply.get("id").getAsString());
        assertEquals("g2", apply.get("targetId").getAsString());
    }

    @Test
    public void aRequestToJoinAGroupIsAcceptedByAnAdmin() throws Exception {
        // Only groups[0] is marked as needing approval; the detail title later shows that this is
        // "Project Team", g1.
        start(seed -> seed.getAsJsonArray("groups").get(0).getAsJsonObject().addProperty("is_request", 1));
        AppRun.Peer dave = run.peer("dave", "dave123");
        // Dave asks through the web API rather than his socket, with g1 and his own id u4 as the
        // form fields.
        dave.http("api/groups/request.html", "group_id", "g1", "user_id", "u4", "request_reason", "Sales needs the plan");
        // The contacts tab's badge shows once the request arrives as a push, which is why the test
        // waits on its visibility.
        AppRun.await(() -> main.contactPointText.getVisibility() == View.VISIBLE);
        clickRow(contacts.listView, main.getString(R.string.application_notice));
        QDApplicationActivity applications = AppRun.open(next(QDApplicationActivity.class));
        clickRow(applications.listView, "Dave Zhao");
        QDApplicationDetailActivity detail = AppRun.open(next(QDApplicationDetailActivity.class));
        // The title is built from the apply_group format with the requester's name and the group's
        // name.
        assertEquals(main.getString(R.string.apply_group, "Dave Zhao", "Project Team"), detail.titleView.getText().toString());
        // For a group application the blacklist button stays hidden; in this test only the accept
        // button is used.
        assertEquals(View.GONE, detail.addBlackButton.getVisibility());
        click(detail.passedButton);
        // The accept button turns disabled once the server has answered, so the peer's messages
        // are read only after that.
        AppRun.await(() -> !detail.passedButton.isEnabled());
        // Acceptance reaches dave twice: a memberJoined event for g1, then the apply with status
        // 1.
        assertEquals("g1", dave.next("memberJoined").get("groupId").getAsString());
        assertEquals(1, dave.next("apply").getAsJsonObject("apply").get("status").getAsInt());
    }

    @Test
    public void aFriendRequestIsFiledUnderRecentAndAccepted() throws Exception {
        // Alice and bob are not friends yet.
        start(seed -> seed.getAsJsonArray("friendships").remove(0));
        // Bob connects after the friendship is removed, so he starts out as a non-friend.
        AppRun.Peer bob = run.peer("bob", "bob123");
        // The request goes through the linkmans endpoint with alice's id u1 as the target.
        bob.http("api/linkmans/request.html", "linkman_user_id", "u1", "request_reason", "Hi Alice");
        AppRun.await(() -> main.contactPointText.getVisibility() == View.VISIBLE);
        // One pending request gives a badge count of "1".
        assertEquals("1", main.contactPointText.getText().toString());

        clickRow(contacts.listView, main.getString(R.string.application_notice));
        QDApplicationActivity applications = AppRun.open(next(QDApplicationActivity.class));
        // A fresh request sits under the "nearly three days" header at row 0; the "three days ago"
        // header is absent, and row returns -1 for it.
        assertEquals(0, AppRun.row(applications.listView, main.getString(R.string.nearly_three_days)));
        assertEquals(-1, AppRun.row(applications.listView, main.getString(R.string.three_days_ago)));
        // Position 1 is the request row under that header; getView builds it so the reason text
        // can be checked.
        assertTrue(AppRun.shows(applications.listView.getAdapter().getView(1, null, applications.listView), "Hi Alice"));
        clickRow(applications.listView, "Bob Li");
        QDApplicationDetailActivity detail = AppRun.open(next(QDApplicationDetailActivity.class));
        click(detail.passedButton);
        AppRun.await(() -> !detail.passedButton.isEnabled());
        // The status 1 that bob receives is the same value the group acceptance sends.
        assertEquals(1, bob.next("apply").getAsJsonObject("apply").get("status").getAsInt());
        // Once accepted, bob appears on the contacts tab and the pending badge clears, both after
        // pushes, hence the two awaits.
        AppRun.await(() -> AppRun.row(contacts.listView, "Bob Li") >= 0);
        AppRun.await(() -> main.contactPointText.getVisibility() == View.GONE);
    }

    @Test
    public void aFriendIsDeletedFromTheirDetail() throws Exception {
        start(null);
        // Bob's socket is open so that he receives the contactRefresh caused by the deletion.
        AppRun.Peer bob = run.peer("bob", "bob123");
        clickRow(contacts.listView, "Bob Li");
        QDUserDetailActivity detail = AppRun.open(next(QDUserDetailActivity.class));
        // For an existing friend the detail hides the add-friend button; it coming back later
        // shows that the deletion worked.
        assertEquals(View.GONE, detail.addFriend.getVisibility());
        // The title's right icon opens a popup whose del_friend entry AppRun.clickPopup picks.
        click(detail.ivTitleRight);
        AppRun.clickPopup(main.getString(R.string.del_friend));
        AppRun.await(() -> detail.addFriend.getVisibility() == View.VISIBLE);
        // Bob's contactRefresh is read before the row check, so the server has processed the
        // deletion first.
        bob.next("contactRefresh");
        AppRun.await(() -> AppRun.row(contacts.listView, "Bob Li") < 0);
    }

    @Test
    public void blacklistStopsAFriendsMessagesUntilRemoved() throws Exception {
        start(null);
        AppRun.Peer bob = run.peer("bob", "bob123");
        // AppRun.menu opens a main-screen menu entry by its text and returns the intent that opens
        // settings.
        QDSettingActivity settings = AppRun.open(AppRun.menu(main, "Settings"));
        click(settings.blackListView);
        QDBlackListActivity blacklist = AppRun.open(next(QDBlackListActivity.class));
        // The count title is a format with the number as a string; it starts at "0" once the list
        // has loaded.
        AppRun.await(() -> main.getString(R.string.black_list_title, "0").equals(blacklist.countView.getText().toString()));
        click(blacklist.tvTitleRight);
        QDSelectContactActivity picker = AppRun.open(next(QDSelectContactActivity.class));
        // The picker's friends row opens a second picker where the actual friend is chosen.
        clickRow(picker.listView, main.getString(R.string.contact_friend));
        QDSelectFriendActivity friends = AppRun.open(next(QDSelectFriendActivity.class));
        clickRow(friends.listView, "Bob Li");
        // Results go back along the chain that started them: the friend picker to the contact
        // picker, then the contact picker to the blacklist.
        AppRun.result(picker, friends);
        AppRun.result(blacklist, picker);
        AppRun.await(() -> AppRun.row(blacklist.listView, "Bob Li") >= 0);
        assertEquals(main.getString(R.string.black_list_title, "1"), blacklist.countView.getText().toString());
        // sendCode returns the server's reply code for bob's message; it is 230 while alice has
        // him blacklisted.
        assertEquals(230, bob.sendCode("u1", "still there?"));

        // Removed after a confirmation: bob's messages come through again.
        click(AppRun.find(AppRun.rowView(blacklist.listView, "Bob Li"), main.getString(R.string.str_remove)));
        // Removal goes through the warn dialog, so clicking the row's remove button alone leaves
        // bob listed.
        click(blacklist.getWarnDialog().sureView);
        AppRun.await(() -> AppRun.row(blacklist.listView, "Bob Li") < 0);
        assertEquals(main.getString(R.string.black_list_title, "0"), blacklist.countView.getText().toString());
        // After removal the same send returns 0, and the count title is back to "0".
        assertEquals(0, bob.sendCode("u1", "hello again"));
    }

    @Test
    public void labelsAreAddedRenamedAndDeleted() throws Exception {
        start(null);
        // The external_contact row on the contacts tab opens the label list.
        clickRow(contacts.listView, main.getString(R.string.external_contact));
        QDLabelListActivity labels = AppRun.open(next(QDLabelListActivity.class));
        ListView list = labels.findViewById(R.id.lv_list);
        // Colleagues comes from the seed; waiting for it means the list has loaded before the
        // dialog adds to it.
        AppRun.await(() -> AppRun.row(list, "Colleagues") >= 0);

        // The title's right button opens the warn dialog with an input field, whose sure button
        // creates the label.
        click(labels.tvTitleRight);
        labels.getWarnDialog().inputView.setText("Family");
        click(labels.getWarnDialog().sureView);
        AppRun.await(() -> AppRun.row(list, "Family") >= 0);

        // A rename to a name in use or to nothing is refused on the spot.
        clickRow(list, "Family");
        // Tapping a label opens the screen that renames it.
        QDLabelSetNameActivity rename = AppRun.open(next(QDLabelSetNameActivity.class));
        AppRun.type(rename, R.id.et_name, "Colleagues");
        click(rename.tvTitleRight);
        // The toast is read at once, with no wait, because duplicate and empty names are refused
        // on the device before any request.
        assertEquals(main.getString(R.string.label_name_exist), ShadowToast.getTextOfLatestToast());
        AppRun.type(rename, R.id.et_name, "");
        click(rename.tvTitleRight);
        assertEquals(main.getString(R.string.label_name_empty), ShadowToast.getTextOfLatestToast());
        AppRun.type(rename, R.id.et_name, "Relatives");
        click(rename.tvTitleRight);
        AppRun.await(rename::isFinishing);
        // The rename screen's result goes back to the label list, which is how "Relatives" shows
        // up there.
        AppRun.result(labels, rename);
        assertTrue(AppRun.row(list, "Relatives") >= 0);

        int colleagues = AppRun.row(list, "Colleagues");
        // The long-click listener is called directly with the row's built view and position to
        // bring up the delete confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(colleagues, null, list), colleagues, 0);
        click(labels.getWarnDialog().sureView);
        AppRun.await(() -> AppRun.row(list, "Colleagues") < 0);

        // What the server keeps: a fresh list, from the contacts tab again.
        clickRow(contacts.listView, main.getString(R.string.external_contact));
        // A new label list reloads from the server, so it shows only what the server kept.
        QDLabelListActivity again = AppRun.open(next(QDLabelListActivity.class));
        ListView fresh = again.findViewById(R.id.lv_list);
        // Worked count: the seed's Colleagues plus the added Family makes 2; deleting Colleagues
        // and renaming Family leaves the single row Relatives.
        AppRun.await(() -> fresh.getCount() == 1);
        assertEquals(0, AppRun.row(fresh, "Relatives"));
    }

    @Test
    public void searchFindsGroupsMessagesAndPeople() throws Exception {
        start(null);
        AppRun.Peer bob = run.peer("bob", "bob123");
        // Bob's message gives alice a conversation and a message text for the search to find.
        bob.send("u1", "text", "Project kickoff at ten");
        // main.listView is the conversation list, so this wait means the message has arrived.
        AppRun.await(() -> AppRun.row(main.listView, "Bob Li") >= 0);

        click(contacts.titleSearchImage);
        QDSearchAllActivity search = AppRun.open(next(QDSearchAllActivity.class));
        search.searchEditText.setText("project");
        // Setting the text is not enough on its own; the IME search action is what runs the query.
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "project" matches the group "Project Team" and, without regard to case, the message
        // text, and both show in the same result list.
        AppRun.await(() -> AppRun.row(search.resultList, "Project Team") >= 0);
        assertTrue(AppRun.row(search.resultList, "Project kickoff at ten") >= 0);
        clickRow(search.resultList, "Project Team");
        // Tapping the group starts the group chat with its id g1 as the chatId extra.
        assertEquals("g1", next(QDGroupChatActivity.class).getStringExtra("chatId"));

        // People come from the server's directory, on their own tab too.
        search.searchEditText.setText("carol");
        // A new query replaces the results; carol's row comes from the server's directory.
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.await(() -> AppRun.row(search.resultList, "Carol Wang") >= 0);
        search.tabLayout.getTabAt(1).select();
        // After tab 1 is selected, the adapter shows exactly the friendResults entries.
        assertEquals(search.friendResults.size(), search.resultList.getAdapter().getCount());
        clickRow(search.resultList, "Carol Wang");
        // Tapping a person opens their detail with the userId extra u3.
        assertEquals("u3", next(QDUserDetailActivity.class).getStringExtra("userId"));
    }

    /**
     * The contacts tab's add menu, its "add friend or group" entry, and a search there for key; the results list.
     */
    ListView addFriendOrGroup(String key) throws Exception {
        // The title's right image opens the add menu, and clickPopup chooses the
        // add_friend_or_group entry.
        click(contacts.titleRightImage);
        AppRun.clickPopup(main.getString(R.string.add_friend_or_group));
        QDAddFriendOrGroupActivity add = AppRun.open(next(QDAddFriendOrGroupActivity.class));
        AppRun.type(add, R.id.et_search, key);
        ((EditText) add.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The list is returned before any results arrive; each caller awaits its row.
        return add.findViewById(R.id.lv_list);
    }

    /**
     * The presence icon at the end of a contact row's name.
     */
    static int statusIcon(ListView list, String name) {
        // AppRun.row gives the row's position; the adapter builds a fresh view there instead of
        // reading one on screen.
        int position = AppRun.row(list, name);
        TextView nameView = list.getAdapter().getView(position, null, list).findViewById(R.id.tv_name);
        // Index 2 of the relative compound drawables is the end drawable, where the presence icon
        // sits.
        Drawable icon = nameView.getCompoundDrawablesRelative()[2];
        // With no icon the result is 0; otherwise Robolectric's shadow gives the resource id the
        // drawable was made from, which the caller compares with R.mipmap ids.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }
}
