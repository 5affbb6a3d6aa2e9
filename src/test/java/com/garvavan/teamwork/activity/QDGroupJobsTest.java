package com.garvavan.teamwork.activity;

import android.content.Intent;
import android.widget.ListView;

import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDContactFragment;
import com.garvavan.teamwork.fragment.QDJoinedGroupFragment;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.clickRow;
import static com.garvavan.teamwork.AppRun.next;
import static org.junit.Assert.assertEquals;

/**
 * Group jobs as alice (alice/alice123) takes them from the main screen: the contacts tab's group list, a group's chat
 * and its settings; bob (bob/bob123, an admin of "Project Team") hears of them as a peer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDGroupJobsTest {
    @Rule
    public AppRun run = new AppRun();
    QDMainActivity main;

    /**
     * Alice logs in (the stand-in's seed changed by edit, when given), opens the contacts tab, her groups, the group
     * named and its settings.
     */
    QDGroupSettingActivity settings(Consumer<JsonObject> edit, String group) throws Exception {
        main = run.start(edit).login("alice", "alice123");
        click(main, R.id.tv_tab_contact);
        clickRow(((QDContactFragment) main.fragments[1]).listView, main.getString(R.string.contact_group));
        QDGroupActivity groups = AppRun.open(next(QDGroupActivity.class));
        ListView list = ((QDJoinedGroupFragment) groups.fragments.get(groups.viewPager.getCurrentItem())).listView;
        await(() -> AppRun.row(list, group) >= 0);
        clickRow(list, group);
        QDGroupChatActivity chat = AppRun.open(next(QDGroupChatActivity.class));
        click(chat.ivTitleRight);
        return AppRun.open(next(QDGroupSettingActivity.class));
    }

    @Test
    public void renameRefusesAnEmptyNameAndSavesANewOne() throws Exception {
        QDGroupSettingActivity settings = settings(null, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        click(settings.nameView);
        QDGroupSetNameActivity rename = AppRun.open(next(QDGroupSetNameActivity.class));
        AppRun.type(rename, R.id.et_name, "  ");
        click(rename.tvTitleRight);
        assertEquals(main.getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());
        AppRun.type(rename, R.id.et_name, "Project Alpha");
        click(rename.tvTitleRight);
        await(rename::isFinishing);
        assertEquals("Project Alpha", settings.nameText.getText().toString());
        assertEquals("Project Alpha", bob.next("updateGroupInfo").getAsJsonObject("group").get("name").getAsString());
    }

    @Test
    public void createFromTheAddMenuWithPeoplePickedInTheOrgTreeAndFriends() throws Exception {
        main = run.start(null).login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        click(main.ivTitleRight);
        AppRun.clickPopup(main.getString(R.string.add_group));
        QDSelectContactActivity picker = AppRun.open(next(QDSelectContactActivity.class));

        // Bob from his department; alice herself can't be picked.
        clickRow(picker.listView, "Eldan Works");
        QDContactActivity org = AppRun.open(next(QDContactActivity.class));
        ListView orgList = org.findViewById(R.id.lv_list);
        await(() -> AppRun.row(orgList, "Engineering") >= 0);
        clickRow(orgList, "Engineering");
        await(() -> AppRun.row(orgList, "Bob Li") >= 0);
        clickRow(orgList, "Alice Chen");
        clickRow(orgList, "Bob Li");
        click(org, R.id.btn_sure);
        AppRun.result(picker, org);
        // Carol from the friends.
        clickRow(picker.listView, main.getString(R.string.contact_friend));
        QDSelectFriendActivity friends = AppRun.open(next(QDSelectFriendActivity.class));
        clickRow(friends.listView, "Carol Wang");
        click(friends.sureButton);
        AppRun.result(picker, friends);
        assertEquals(main.getString(R.string.had_selected_user, "2"), picker.countText.getText().toString());

        click(picker.sureButton);
        AppRun.result(main, picker);
        Intent chat = next(QDGroupChatActivity.class);
        assertEquals("Alice Chen、Bob Li、Carol Wang", chat.getStringExtra("chatName"));
        JsonObject joined = bob.next("memberJoined");
        assertEquals(chat.getStringExtra("chatId"), joined.get("groupId").getAsString());
    }

    @Test
    public void membersAreAddedAndRemovedFromTheSettingsGrid() throws Exception {
        QDGroupSettingActivity settings = settings(null, "Project Team");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // The cell after the members adds: dave, from his department.
        clickRow(settings.gridView, settings.members.size());
        QDSelectContactActivity picker = AppRun.open(next(QDSelectContactActivity.class));
        clickRow(picker.listView, "Eldan Works");
        QDContactActivity org = AppRun.open(next(QDContactActivity.class));
        ListView orgList = org.findViewById(R.id.lv_list);
        await(() -> AppRun.row(orgList, "Sales") >= 0);
        clickRow(orgList, "Sales");
        await(() -> AppRun.row(orgList, "Dave Zhao") >= 0);
        clickRow(orgList, "Dave Zhao");
        click(org, R.id.btn_sure);
        AppRun.result(picker, org);
        click(picker.sureButton);
        AppRun.result(settings, picker);
        await(() -> AppRun.row(settings.gridView, "Dave Zhao") >= 0);
        assertEquals(main.getString(R.string.chat_group_title, "4"), settings.tvTitleBack.getText().toString());
        assertEquals("u4", bob.next("memberJoined").getAsJsonArray("members").get(0).getAsJsonObject().get("user_id").getAsString());

        // The cell after that removes: carol.
        clickRow(settings.gridView, settings.members.size() + 1);
        QDGroupMemberListActivity members = AppRun.open(next(QDGroupMemberListActivity.class));
        clickRow(members.listView, "Carol Wang");
        click(members.sureButton);
        AppRun.result(settings, members);
        await(() -> AppRun.row(settings.gridView, "Carol Wang") < 0);
        assertEquals("u3", bob.next("memberRemoved").getAsJsonArray("accounts").get(0).getAsString());

        // Bob, an admin, adds erin: alice's grid shows her.
        bob.http("api/groups/add_member.html", "group_id", "g1", "members", "[\"u5\"]");
        await(() -> AppRun.row(settings.gridView, "Erin Sun") >= 0);
        assertEquals(main.getString(R.string.chat_group_title, "4"), settings.tvTitleBack.getText().toString());
    }
}
