/*
 * Drives the app's group screens end to end under Robolectric and checks both alice's views and
 * what other users, attached as peers, receive or are allowed to do. Each step takes the intent
 * the previous screen started, opens it as the next activity and acts on its views. The settings
 * helper is the shared route into a group's settings page, and it sets main, which later
 * assertions use to resolve string resources. Seed edits passed to start reshape users and groups
 * before login. Peers are attached after alice's screen is open, and their next call reads the
 * next event of the given name, so assertions follow the order of actions.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDContactFragment;
import com.garvavan.teamwork.fragment.QDJoinedGroupFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yanzhenjie.permission.runtime.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.function.Consumer;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.clickRow;
import static com.garvavan.teamwork.AppRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Group jobs as alice (alice/alice123) takes them from the main screen: the contacts tab's group list, a group's chat
 * and its settings; bob (bob/bob123, an admin of "Project Team") hears of them as a peer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDGroupJobsTest {
    /**
     * JUnit makes a new test instance, and so a new AppRun, for every test method; it supplies
     * start, peer and the navigation helpers used throughout.
     */
    @Rule
    public AppRun run = new AppRun();
    /**
     * Set by settings or by a test's own login, and read when expected texts are built from
     * resources, so each test assigns it before any such assertion.
     */
    QDMainActivity main;

    /**
     * Alice logs in (the stand-in's seed changed by edit, when given), opens the contacts tab, her groups, the group
     * named and its settings.
     */
    QDGroupSettingActivity settings(Consumer<JsonObject> edit, String group) throws Exception {
        // start takes the seed edit, or null when there is none, before login, so a test that
        // changes the data has to pass its edit here.
        main = run.start(edit).login("alice", "alice123");
        click(main, R.id.tv_tab_contact);
        // fragments[1] is the fragment behind the contact tab just clicked; its row with the group
        // label opens the list of groups.
        clickRow(((QDContactFragment) main.fragments[1]).listView, main.getString(R.string.contact_group));
        // next returns the intent last started for the given class and open builds that activity,
        // so each screen is opened before its views are touched.
        QDGroupActivity groups = AppRun.open(next(QDGroupActivity.class));
        // The second tab lists every group alice is in.
        groups.tabLayout.getTabAt(1).select();
        // Lets the tab switch settle before the joined fragment's list is read.
        AppRun.idle();
        ListView list = ((QDJoinedGroupFragment) groups.fragments.get(1)).listView;
        // The joined list fills after a load, so the row is polled for before it is clicked.
        await(() -> AppRun.row(list, group) >= 0);
        clickRow(list, group);
        QDGroupChatActivity chat = AppRun.open(next(QDGroupChatActivity.class));
        // The chat's title-right icon leads to the settings page that this method returns.
        click(chat.ivTitleRight);
        return AppRun.open(next(QDGroupSettingActivity.class));
    }

    /**
     * People picked on a contact picker from their department of the org tree: the company, the department, each
     * person's row, then OK.
     */
    static void pickFromOrg(QDSelectContactActivity picker, String department, String... people) throws Exception {
        // The company row at the top of the picker opens the org tree.
        clickRow(picker.listView, "Eldan Works");
        QDContactActivity org = AppRun.open(next(QDContactActivity.class));
        ListView orgList = org.findViewById(R.id.lv_list);
        await(() -> AppRun.row(orgList, department) >= 0);
        clickRow(orgList, department);
        // Only the last person named is waited for, so the earlier names must load with it before
        // the loop clicks them.
        await(() -> AppRun.row(orgList, people[people.length - 1]) >= 0);
        for (String person : people) {
            clickRow(orgList, person);
        }
        click(org, R.id.btn_sure);
        // Hands the org screen's result back to the picker, so the picker's count and OK button
        // see the people chosen.
        AppRun.result(picker, org);
    }

    @Test
    public void renameRefusesAnEmptyNameAndSavesANewOne() throws Exception {
        // Project Team starts with three members, which the unchanged "3" in the title below
        // relies on.
        QDGroupSettingActivity settings = settings(null, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        click(settings.nameView);
        QDGroupSetNameActivity rename = AppRun.open(next(QDGroupSetNameActivity.class));
        // Two spaces count as an empty name: the toast is expected and the screen stays open for
        // the second try.
        AppRun.type(rename, R.id.et_name, "  ");
        click(rename.tvTitleRight);
        assertEquals(main.getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());
        AppRun.type(rename, R.id.et_name, "Project Alpha");
        click(rename.tvTitleRight);
        await(rename::isFinishing);
        assertEquals("Project Alpha", settings.nameText.getText().toString());
        assertEquals(main.getString(R.string.chat_group_title, "3"), settings.tvTitleBack.getText().toString());
        // Bob's peer receives the new name inside an updateGroupInfo event.
        assertEquals("Project Alpha", bob.next("updateGroupInfo").getAsJsonObject("group").get("name").getAsString());
    }

    @Test
    public void createFromTheAddMenuWithPeoplePickedInTheOrgTreeAndFriends() throws Exception {
        main = run.start(null).login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // menu chooses the add-group entry from the main screen's menu and returns the intent it
        // starts, which opens the contact picker.
        QDSelectContactActivity picker = AppRun.open(AppRun.menu(main, main.getString(R.string.add_group)));

        // Bob from his department; alice herself can't be picked.
        pickFromOrg(picker, "Engineering", "Alice Chen", "Bob Li");
        // Carol from the friends.
        clickRow(picker.listView, main.getString(R.string.contact_friend));
        // Carol comes from the friend list rather than the org tree, so both sources feed one
        // picker.
        QDSelectFriendActivity friends = AppRun.open(next(QDSelectFriendActivity.class));
        clickRow(friends.listView, "Carol Wang");
        click(friends.sureButton);
        AppRun.result(picker, friends);
        // The count is 2: alice's own row in the org tree took no pick, leaving bob and carol.
        assertEquals(main.getString(R.string.had_selected_user, "2"), picker.countText.getText().toString());

        click(picker.sureButton);
        AppRun.result(main, picker);
        Intent chat = next(QDGroupChatActivity.class);
        // The chat name joins all three members, alice included, with the 、 separator.
        assertEquals("Alice Chen、Bob Li、Carol Wang", chat.getStringExtra("chatName"));
        // Bob learns of the new group through memberJoined, whose groupId matches the chat the app
        // opened.
        JsonObject joined = bob.next("memberJoined");
        assertEquals(chat.getStringExtra("chatId"), joined.get("groupId").getAsString());
    }

    @Test
    public void aPickerSearchThatFindsNobodyShowsNobody() throws Exception {
        main = run.start(null).login("alice", "alice123");
        QDSelectContactActivity picker = AppRun.open(AppRun.menu(main, main.getString(R.string.add_group)));
        click(picker, R.id.view_search);
        QDSearchActivity search = AppRun.open(next(QDSearchActivity.class));
        search.searchInput.setText("carol");
        // Setting the text alone runs nothing; the search starts on the IME search action.
        search.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The first search has to find carol, so the later empty list comes from the query and not
        // from a search that never ran.
        await(() -> AppRun.row(search.listView, "Carol Wang") >= 0);
        search.searchInput.setText("nobody");
        search.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The adapter must empty out rather than keep carol's earlier row.
        await(() -> search.listView.getAdapter().getCount() == 0);
    }

    @Test
    public void membersAreAddedAndRemovedFromTheSettingsGrid() throws Exception {
        QDGroupSettingActivity settings = settings(null, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // The cell after the members adds: dave, from his department.
        clickRow(settings.gridView, settings.members.size());
        // Grid cells after the member cells are actions: index members.size() is the add cell,
        // members.size() + 1 the remove cell.
        QDSelectContactActivity picker = AppRun.open(next(QDSelectContactActivity.class));
        pickFromOrg(picker, "Sales", "Dave Zhao");
        click(picker.sureButton);
        AppRun.result(settings, picker);
        await(() -> AppRun.row(settings.gridView, "Dave Zhao") >= 0);
        // Three members plus dave gives 4 in the title, and bob's memberJoined names dave's id,
        // u4.
        assertEquals(main.getString(R.string.chat_group_title, "4"), settings.tvTitleBack.getText().toString());
        assertEquals("u4", bob.next("memberJoined").getAsJsonArray("members").get(0).getAsJsonObject().get("user_id").getAsString());

        // The cell after that removes: carol.
        clickRow(settings.gridView, settings.members.size() + 1);
        QDGroupMemberListActivity members = AppRun.open(next(QDGroupMemberListActivity.class));
        clickRow(members.listView, "Carol Wang");
        click(members.sureButton);
        AppRun.result(settings, members);
        // The removal's own reload of the group ends before bob's change.
        await(() -> AppRun.row(settings.gridView, "Carol Wang") < 0 && !settings.getWaitingDialog().isShowing());
        // Carol's id, u3, is in bob's memberRemoved event, bringing the group back to three.
        assertEquals("u3", bob.next("memberRemoved").getAsJsonArray("accounts").get(0).getAsString());

        // Bob, an admin, adds erin: alice's grid shows her.
        bob.http("api/groups/add_member.html", "group_id", "g1", "members", "[\"u5\"]");
        await(() -> AppRun.row(settings.gridView, "Erin Sun") >= 0);
        // Three after carol's removal plus erin gives 4.
        assertEquals(main.getString(R.string.chat_group_title, "4"), settings.tvTitleBack.getText().toString());
    }

    @Test
    public void aBigGroupsTitleAndAddPickerCountEveryMember() throws Exception {
        // 17 members: more than the 13 cells the grid shows an owner.
        QDGroupSettingActivity settings = settings(seed -> {
            // The edit reaches into the first seeded group and adds to its members map.
            JsonObject members = seed.getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonObject("members");
            // i runs from 6 to 19, adding 14 users, u6 to u19, in department d2 with role 0; with
            // the 3 seeded members that makes 17.
            for (int i = 6; i < 20; i++) {
                seed.getAsJsonArray("users").add(JsonParser.parseString("{\"id\": \"u" + i + "\", \"account\": \"user" + i
                        + "\", \"password\": \"pw\", \"name\": \"User " + i + "\", \"name_sp\": \"user" + i + "\", \"dept_id\": \"d2\"}"));
                members.add("u" + i, JsonParser.parseString("{\"role\": 0}"));
            }
        }, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // The title counts all 17, though the grid shows fewer cells.
        assertEquals(main.getString(R.string.chat_group_title, "17"), settings.tvTitleBack.getText().toString());
        bob.http("api/groups/remove_member.html", "group_id", "g1", "members", "[\"u3\"]");
        // Bob removing u3 drops the title to 16; it is polled because the change arrives on its
        // own.
        await(() -> main.getString(R.string.chat_group_title, "16").equals(settings.tvTitleBack.getText().toString()));

        // Everyone already in the group is kept out of the add picker, not just the members shown.
        clickRow(settings.gridView, settings.members.size());
        // banIdList holds all 16 member ids, not only those with a grid cell.
        assertEquals(16, next(QDSelectContactActivity.class).getStringArrayListExtra("banIdList").size());
    }

    @Test
    public void managersAreAddedAndRemoved() throws Exception {
        QDGroupSettingActivity settings = settings(null, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        click(settings.managerView);
        QDGroupManagerActivity manage = AppRun.open(next(QDGroupManagerActivity.class));
        click(manage.managerView);
        QDGroupManagerListActivity managers = AppRun.open(next(QDGroupManagerListActivity.class));
        // Bob is an admin in the seed, so he is listed before any change.
        assertTrue(AppRun.row(managers.listView, "Bob Li") >= 0);

        click(managers.ivTitleRight);
        QDGroupMemberListActivity pick = AppRun.open(next(QDGroupMemberListActivity.class));
        clickRow(pick.listView, "Carol Wang");
        click(pick.sureButton);
        AppRun.result(managers, pick);
        await(() -> AppRun.row(managers.listView, "Carol Wang") >= 0);
        JsonObject change = bob.next("managerChange");
        assertEquals("u3", change.get("account").getAsString());
        // Carol's promotion reaches bob as managerChange with role 2.
        assertEquals(2, change.get("role").getAsInt());

        // Bob's admin role is taken after a confirmation.
        click(AppRun.rowView(managers.listView, "Bob Li").findViewById(R.id.tv_action));
        // Taking a role needs the warning dialog's confirmation; the row stays until then.
        click(managers.getWarnDialog().sureView);
        await(() -> AppRun.row(managers.listView, "Bob Li") < 0);
        assertEquals(main.getString(R.string.group_manager_count, "1", "3"), managers.titleView.getText().toString());
        change = bob.next("managerChange");
        assertEquals("u2", change.get("account").getAsString());
        // Bob's demotion is reported with role 0, the role that plain members carry in the seed
        // edits.
        assertEquals(0, change.get("role").getAsInt());
    }

    @Test
    public void muteSilencesAMemberAndTheWholeGroup() throws Exception {
        QDGroupSettingActivity settings = settings(null, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        AppRun.Peer carol = run.peer("carol", "carol123");
        click(settings.managerView);
        QDGroupManagerActivity manage = AppRun.open(next(QDGroupManagerActivity.class));
        click(manage.muteView);
        QDGroupMuteActivity mute = AppRun.open(next(QDGroupMuteActivity.class));

        // Admins can't be muted; carol can.
        click(mute.ivTitleRight);
        QDGroupMemberListActivity pick = AppRun.open(next(QDGroupMemberListActivity.class));
        // Tapping an admin only raises the toast; the picker stays open for another choice.
        clickRow(pick.listView, "Bob Li");
        assertEquals(main.getString(R.string.group_mute_unable), ShadowToast.getTextOfLatestToast());
        clickRow(pick.listView, "Carol Wang");
        // Tapping carol ends the pick at once, with no OK button, so her result is handed straight
        // back.
        AppRun.result(mute, pick);
        await(() -> AppRun.row(mute.listView, "Carol Wang") >= 0);
        JsonObject heard = bob.next("memberMuteChange");
        assertEquals("u3", heard.getAsJsonArray("accounts").get(0).getAsString());
        assertEquals(1, heard.get("mute").getAsInt());
        // While carol alone is muted, her send is refused with code 241.
        assertEquals(241, carol.sendCode("g1", "may I?"));

        click(AppRun.rowView(mute.listView, "Carol Wang").findViewById(R.id.tv_action));
        await(() -> AppRun.row(mute.listView, "Carol Wang") < 0);
        // Once her row's action unmutes her, the send succeeds with 0.
        assertEquals(0, carol.sendCode("g1", "thanks"));

        // The whole group: bob hears it, carol is refused again.
        click(mute.allMuteView.findViewById(R.id.switch_view));
        assertEquals(1, bob.next("muteChange").get("mute").getAsInt());
        // A group-wide mute refuses carol with 240, a different code from the per-member mute.
        assertEquals(240, carol.sendCode("g1", "hello?"));
    }

    @Test
    public void ownershipIsTransferredToAnotherMember() throws Exception {
        QDGroupSettingActivity settings = settings(null, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        click(settings.managerView);
        QDGroupManagerActivity manage = AppRun.open(next(QDGroupManagerActivity.class));
        click(manage.transferView);
        QDGroupMemberListActivity pick = AppRun.open(next(QDGroupMemberListActivity.class));
        clickRow(pick.listView, "Alice Chen");
        // The owner picking herself gets a toast and the picker stays open.
        assertEquals(main.getString(R.string.owner_can_not_trans_self), ShadowToast.getTextOfLatestToast());
        clickRow(pick.listView, "Bob Li");
        // Picking bob closes both the picker and the manager screen with no confirmation.
        await(() -> pick.isFinishing() && manage.isFinishing());
        assertEquals("u2", bob.next("ownerChange").get("ownerId").getAsString());
        // Now a plain member, alice sees the exit label and no manager entry.
        assertEquals(main.getString(R.string.exit_group), settings.exitText.getText().toString());
        assertEquals(android.view.View.GONE, settings.managerView.getVisibility());
    }

    @Test
    public void quitLeavesTheGroup() throws Exception {
        // Bob owns the group here; alice is a member.
        QDGroupSettingActivity settings = settings(seed -> {
            JsonObject g = seed.getAsJsonArray("groups").get(0).getAsJsonObject();
            // Bob, u2, becomes owner with role 1 and alice, u1, gets role 0, so alice's settings
            // offer exit rather than ownership actions.
            g.addProperty("owner", "u2");
            g.getAsJsonObject("members").getAsJsonObject("u1").addProperty("role", 0);
            g.getAsJsonObject("members").getAsJsonObject("u2").addProperty("role", 1);
        }, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        click(settings.exitText);
        // Exit asks through the bottom action sheet, and its sure item confirms.
        assertEquals(main.getString(R.string.exit_group_warn), settings.bottomActionSheet.titleView.getText().toString());
        click(AppRun.find(settings.bottomActionSheet.itemsLayout, main.getString(R.string.str_sure)));
        await(settings::isFinishing);
        assertEquals(main.getString(R.string.exit_success), ShadowToast.getTextOfLatestToast());
        // Bob hears alice's own id, u1, removed from the group.
        assertEquals("u1", bob.next("memberRemoved").getAsJsonArray("accounts").get(0).getAsString());
    }

    @Test
    public void aNoticeIsPublishedToTheMembers() throws Exception {
        QDGroupSettingActivity settings = settings(null, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        click(settings.noticeView);
        QDGroupNoticeActivity notices = AppRun.open(next(QDGroupNoticeActivity.class));
        // The seeded notice has to load before a new one is added.
        await(() -> AppRun.row(notices.noticeListView, "Weekly sync on Monday 10:00") >= 0);
        click(notices.tvTitleRight);
        QDGroupNoticeEditActivity edit = AppRun.open(next(QDGroupNoticeEditActivity.class));
        AppRun.type(edit, R.id.et_input, "Demo on Friday");
        click(edit.tvTitleRight);
        await(edit::isFinishing);
        // The notice list refreshes only when the edit screen's result is delivered.
        AppRun.result(notices, edit);
        // Row 0: the new notice is listed first, above the seeded one.
        assertEquals(0, AppRun.row(notices.noticeListView, "Demo on Friday"));

        JsonObject msg = bob.next("receiveMsg").getAsJsonObject("msg");
        // The notice also reaches members as a chat message tagged group_createnotice, and the
        // settings page shows its text.
        assertEquals("group_createnotice", msg.get("extData").getAsString());
        assertEquals("Demo on Friday", msg.get("text").getAsString());
        await(() -> "Demo on Friday".equals(settings.noticeText.getText().toString()));

        clickRow(notices.noticeListView, "Demo on Friday");
        QDGroupNoticeDetailActivity detail = AppRun.open(next(QDGroupNoticeDetailActivity.class));
        // The detail screen names alice as the author.
        assertEquals("Alice Chen", detail.nameView.getText().toString());
        assertEquals("Demo on Friday", detail.contentView.getText().toString());
    }

    @Test
    public void groupFilesAreUploadedOpenedAndDeleted() throws Exception {
        QDGroupSettingActivity settings = settings(null, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // The file sits in the external storage root, where the file picker's phone tab lists it.
        File plan = new File(Environment.getExternalStorageDirectory(), "plan.txt");
        Files.write(plan.toPath(), "Milestones".getBytes(StandardCharsets.UTF_8));
        // Both storage grants are set so the app's permission checks pass before the picker opens.
        shadowOf(main.getApplication()).grantPermissions(Permission.Group.STORAGE);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);

        click(settings.fileView);
        QDGroupFileActivity files = AppRun.open(next(QDGroupFileActivity.class));
        click(files.tvTitleRight);
        // The app asks once before it reaches for storage.
        AppRun.agree(files);
        QDFilesActivity picker = AppRun.open(next(QDFilesActivity.class));
        clickRow(picker.phoneFragment.listView, "plan.txt");
        AppRun.result(files, picker);
        await(() -> AppRun.row(files.listView, "plan.txt") >= 0);
        // The message content is itself a JSON string, parsed a second time for file_name.
        JsonObject shared = JsonParser.parseString(bob.next("receiveMsg").getAsJsonObject("msg").get("content").getAsString()).getAsJsonObject();
        assertEquals("plan.txt", shared.get("file_name").getAsString());
        // The server's list, read through bob, holds exactly this one file.
        assertEquals(1, bob.http("api/groups/file_list.html", "group_id", "g1").getAsJsonArray("data").size());

        clickRow(files.listView, "plan.txt");
        String opened = next(QDFileDisplayActivity.class).getStringExtra("filePath");
        // Opening passes a local path whose bytes match the uploaded text.
        assertEquals("Milestones", new String(Files.readAllBytes(new File(opened).toPath()), StandardCharsets.UTF_8));

        // Deleted from the row's swipe menu.
        files.listView.smoothOpenMenu(AppRun.row(files.listView, "plan.txt"));
        // The swipe menu is opened first so its delete item exists as a view in the row.
        click(AppRun.find(AppRun.rowView(files.listView, "plan.txt"), main.getString(R.string.str_del)));
        await(() -> AppRun.row(files.listView, "plan.txt") < 0);
        // After the delete, the server's list for g1 is empty.
        assertEquals(0, bob.http("api/groups/file_list.html", "group_id", "g1").getAsJsonArray("data").size());
    }
}
