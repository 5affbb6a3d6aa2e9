/*
 * Checks the SQLite DAOs through the same path the SDK uses to fill them. Each test binds QDClient
 * to a real QDIMService under Robolectric and hands push frames to the service's onLine as the
 * connection would. Then it reads the rows back through the message, session, friend, group and
 * member DAOs. setUp must reset the static singletons first, because they would otherwise carry a
 * previous test's client, login and open database into the next one.
 */
package com.eldanix.base.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDFriend;
import com.eldanix.base.bean.QDGroup;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.bean.QDSession;
import com.eldanix.base.http.QDFriendManager;
import com.eldanix.base.http.QDGson;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.service.QDIMService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The DAOs as the SDK fills and reads them: QDClient bound to the real QDIMService, incoming messages and group
 * events handed to the service as the connection hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class QDDaoTest {
    /**
     * The bound service, taken from QDClient after the binding lands; receive and the group-event
     * frames go straight into it.
     */
    QDIMService service;

    @Before
    public void setUp() {
        // Singletons outlive a test in the sandbox; start each test as a fresh process does.
        QDClient.instance = null;
        QDLoginInfo.instance = null;
        // Closes the previous test's database helper before dropping it, so the next getInstance
        // opens a new helper and no old handle stays open.
        if (QDDBHelper.instance != null) {
            QDDBHelper.instance.close();
        }
        QDDBHelper.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        QDIMService s = Robolectric.setupService(QDIMService.class);
        // The binder has to be registered before init, because init's bindService is answered from
        // this registration.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QDIMService.class), s.onBind(null));
        QDClient.getInstance().init(app);
        // Runs the queued onServiceConnected so that getService below returns the service rather
        // than null.
        shadowOf(Looper.getMainLooper()).idle();
        service = QDClient.getInstance().getService();
        // The user id is set before any DAO use; friendsGroupsAndMembersAreKeptPerUser shows that
        // changing it switches to another user's data.
        QDLoginInfo.getInstance().setUserId("me");
        QDLoginInfo.getInstance().setUserName("Me");
    }

    /** An incoming message as the server pushes it. */
    void receive(String msgId, int ctype, String from, String groupId, long time, String extData) {
        // Wraps the message as {"msg": ..., "cmd": "receiveMsg"}, the frame shape the service
        // expects from the server. For ctype 1 (group) the receiver is empty; otherwise it is
        // "me".
        QDMessage m = new QDMessage();
        m.setMsgId(msgId);
        m.setCtype(ctype);
        m.setType("text");
        m.setText("text " + msgId);
        m.setSenderAccount(from);
        m.setSenderName("Name " + from);
        m.setReceiverAccount(ctype == 1 ? "" : "me");
        m.setGroupId(groupId);
        m.setGroupName(groupId);
        m.setExtData(extData);
        m.setCreateTime(time);
        JsonObject e = new JsonObject();
        e.add("msg", QDGson.getGson().toJsonTree(m));
        e.addProperty("cmd", "receiveMsg");
        service.onLine(e);
    }

    /**
     * Compares the lists as strings, so a failure prints both sequences. Calling it with no times
     * asserts an empty list.
     */
    static void assertTimes(List<QDMessage> list, long... times) {
        long[] got = new long[list.size()];
        for (int i = 0; i < got.length; i++) {
            got[i] = list.get(i).getCreateTime();
        }
        assertEquals(Arrays.toString(times), Arrays.toString(got));
    }

    @Test
    public void chatShowsItsMessagesInOrderAndPagesBeforeATime() {
        // Bob's 25 messages arrive out of order; carol's and a group message from bob are other chats.
        for (int i : new int[]{3, 25, 1, 7, 12, 2, 19, 4, 5, 6, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 24}) {
            // Message b{i} gets time i*1000, so times run from 1000 to 25000 whatever the arrival
            // order.
            receive("b" + i, 0, "bob", "", i * 1000L, "");
        }
        receive("c1", 0, "carol", "", 30000L, "");
        receive("g1", 1, "bob", "g", 31000L, "");
        QDMessage mine = QDClient.getInstance().createTextMessage("bob", "Bob", "hello");

        // Bob's chat holds 26 messages: b1 to b25 plus the one just sent, which is newest. The
        // page keeps the newest 20 in ascending time. That leaves out b1 to b6, so b7 is first and
        // the sent message is last. c1 and g1 belong to other chats and are not counted.
        List<QDMessage> page = QDMessageDao.getInstance().getMessagesByAccount("bob");
        assertEquals(20, page.size());
        assertEquals("b7", page.get(0).getMsgId());
        assertEquals(mine.getMsgId(), page.get(19).getMsgId());
        assertEquals("hello", page.get(19).getText());
        // The test expects direction 0 for the sent message and 1 for an incoming one.
        assertEquals(0, page.get(19).getDirection());
        assertEquals(1, page.get(0).getDirection());
        assertEquals(0, page.get(0).getIsRead());
        assertEquals("text b7", page.get(0).getText());
        // The bound is strict and the result is newest first: before 7000 gives 6000 down to 1000.
        // A limit of 2 keeps 6000 and 5000, and nothing comes before 1000.
        assertTimes(QDMessageDao.getInstance().loadMoreMessageWithAccountBeforeTime("bob", 7000L), 6000, 5000, 4000, 3000, 2000, 1000);
        assertTimes(QDMessageDao.getInstance().loadMoreMessageWithAccountBeforeTime("bob", 7000L, 2), 6000, 5000);
        assertTimes(QDMessageDao.getInstance().loadMoreMessageWithAccountBeforeTime("bob", 1000L));
        assertTimes(QDMessageDao.getInstance().getMessagesByGroupId("g"), 31000);
    }

    @Test
    public void incomingMessagesCountUnreadAndSessionsListPinnedThenNewest() {
        receive("b1", 0, "bob", "", 1000L, "");
        receive("b2", 0, "bob", "", 2000L, "");
        receive("g1", 1, "ann", "g", 3000L, "{\"at\":[{\"userid\":\"me\"}]}");
        receive("g2", 1, "ann", "g", 4000L, "");
        QDClient.getInstance().setDoNotRemindId("carol");
        // carol is set to do-not-remind before her message arrives, so her session count stays 0.
        receive("c1", 0, "carol", "", 500L, "");

        QDSessionDao dao = QDSessionDao.getInstance();
        // Each incoming message adds one to the count: two for bob and two for the group g. The
        // group's session has type 2.
        assertEquals(2, dao.getSessionById("bob").getPoint());
        assertEquals(2, dao.getSessionById("g").getPoint());
        assertEquals(2, dao.getSessionById("g").getType());
        assertEquals(0, dao.getSessionById("carol").getPoint());
        assertEquals("text b2", dao.getSessionById("bob").getSubject());
        // Only g1's extData names "me" in its "at" list, so g1 is the unread message that mentions
        // the user.
        assertEquals("g1", QDMessageDao.getInstance().getLastUnreadAtSelfMessageByGroupId("g").getMsgId());

        dao.updateSessionIsTop("carol", 1);
        List<QDSession> list = dao.getSessionList();
        // carol is pinned, so she comes first even though her 500 is the oldest time. The rest
        // follow newest first: g at 4000, then bob at 2000.
        assertEquals(Arrays.asList("carol", "g", "bob"), Arrays.asList(list.get(0).getId(), list.get(1).getId(), list.get(2).getId()));

        // Opening the chats clears their counts and marks their messages read.
        dao.updateSessionPoint("bob", 0);
        QDMessageDao.getInstance().setMessageReadByAccount("bob");
        QDMessageDao.getInstance().setMessageReadByGroupId("g");
        assertEquals(0, dao.getSessionById("bob").getPoint());
        assertEquals(1, QDMessageDao.getInstance().getMessageByMsgId("b1").getIsRead());
        assertNull(QDMessageDao.getInstance().getLastUnreadAtSelfMessageByGroupId("g"));
        receive("b3", 0, "bob", "", 5000L, "");
        // b3 at 5000 counts 1 from the reset. It also puts bob ahead of g at 4000, second after
        // the pinned carol.
        assertEquals(1, dao.getSessionById("bob").getPoint());
        assertEquals("bob", dao.getSessionList().get(1).getId());
    }

    @Test
    public void friendsGroupsAndMembersAreKeptPerUser() {
        // The JSON uses the server's field names; QDFriendManager.FRIENDS is the list type that
        // Gson fills.
        List<QDFriend> friends = QDGson.getGson().fromJson("[{\"user_id\":\"u2\",\"name\":\"Zoe\",\"name_sp\":\"zoe\"},"
                + "{\"user_id\":\"u1\",\"name\":\"Adam\",\"name_sp\":\"adam\",\"email\":\"a@x\"}]", QDFriendManager.FRIENDS);
        QDFriendDao.getInstance().insertFriendList(friends);
        friends.get(0).setName("Zoe B");
        // Inserting u2 again with a new name replaces the row instead of adding one, so the count
        // stays 2.
        QDFriendDao.getInstance().insertFriend(friends.get(0));
        List<QDFriend> all = QDFriendDao.getInstance().getAllFriends();
        assertEquals(2, all.size());
        // u1 comes first in the list even though it came second in the input.
        assertEquals("u1", all.get(0).getAccount());
        assertEquals("a@x", all.get(0).getEmail());
        assertEquals("Zoe B", QDFriendDao.getInstance().getFriendByAccount("u2").getName());

        QDGroup g = new QDGroup();
        g.setId("g1");
        g.setName("Team");
        g.setOwner("u1");
        QDGroupDao.getInstance().insertGroupList(Arrays.asList(g));
        // Group events arrive as push frames: three members join, then u2's role changes.
        service.onLine(JsonParser.parseString("{\"cmd\":\"memberJoined\",\"groupId\":\"g1\",\"members\":["
                + "{\"user_id\":\"u1\",\"name\":\"Adam\",\"role\":1},{\"user_id\":\"me\",\"name\":\"Me\"},"
                + "{\"user_id\":\"u2\",\"name\":\"Zoe\"}]}").getAsJsonObject());
        service.onLine(JsonParser.parseString("{\"cmd\":\"managerChange\",\"groupId\":\"g1\",\"account\":\"u2\",\"role\":2}").getAsJsonObject());
        QDGroupMemberDao members = QDGroupMemberDao.getInstance();
        assertEquals("Team", QDGroupDao.getInstance().getJoinedGroupList().get(0).getName());
        assertEquals(3, members.getMembersCountByGroupId("g1"));
        assertEquals("u1", members.getMembersByGroupId("g1").get(0).getAccount());
        assertEquals("u2", members.getManagerMembersByGroupId("g1").get(0).getAccount());
        assertEquals(1, members.getMemberByGroupIdAndAccount("g1", "u1").getRole());

        // Another user's login opens another database; the first user's data is there again after.
        QDLoginInfo.getInstance().setUserId("other");
        assertEquals(0, QDFriendDao.getInstance().getAllFriends().size());
        QDLoginInfo.getInstance().setUserId("me");
        assertEquals(2, QDFriendDao.getInstance().getAllFriends().size());

        // Being removed from the group drops it and its members.
        service.onLine(JsonParser.parseString("{\"cmd\":\"memberRemoved\",\"groupId\":\"g1\",\"accounts\":[\"me\"]}").getAsJsonObject());
        assertNull(QDGroupDao.getInstance().getGroupById("g1"));
        assertEquals(0, members.getMembersCountByGroupId("g1"));
        assertNotNull(QDFriendDao.getInstance().getFriendByAccount("u1"));
    }
}
