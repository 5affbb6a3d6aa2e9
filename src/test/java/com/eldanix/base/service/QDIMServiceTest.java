/*
 * Tests the IM path end to end. Alice logs in through QDClient, and her sends, receipts and
 * revokes go through QDIMService to the StubServer. Bob is an AppRun.Peer socket logged in
 * directly on the server. Outcomes are checked three ways: on Bob's socket, as strings in events
 * from Alice's login callback and message listener, and in the rows the DAOs hold. setUp must
 * register the service binder before QDClient.init. tearDown removes both callbacks and calls
 * AppRun.forget, because the managers and singletons outlive the test.
 */
package com.eldanix.base.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.eldanix.base.QDClient;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.callback.QDLoginCallBack;
import com.eldanix.base.callback.QDLoginCallBackManager;
import com.eldanix.base.callback.QDMessageCallBack;
import com.eldanix.base.callback.QDMessageCallBackManager;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.database.QDMessageDao;
import com.eldanix.base.database.QDSessionDao;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.model.QDSystemOption;
import com.garvavan.teamwork.AppRun;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alice (u1) goes through QDClient -> QDIMService -> DAOs and listeners; Bob (u2) is a raw socket speaking the
 * stand-in's JSON lines.
 */
@RunWith(RobolectricTestRunner.class)
public class QDIMServiceTest {
    server.StubServer s;
    Application app;
    QDClient client;
    /**
     * Both callbacks append here; has matches by prefix, so a check can ignore trailing details
     * such as login failure info.
     */
    List<String> events = new ArrayList<>();
    AppRun.Peer bob;

    QDLoginCallBack login = new QDLoginCallBack() {
        public void onLoginSuccess() { events.add("success"); }
        public void onLoginFailed(int code, String info) { events.add(code + " " + info); }
        public void onLostConnect() { events.add("lost"); }
        public void onProcess(String flag) { }
        public void onComplete() { events.add("complete"); }
    };

    QDMessageCallBack listener = new QDMessageCallBack() {
        // Records "receive <chatId> <first msgId>". For a person message the chat id is the
        // sender's account, for a group message it is the group id.
        public void onReceiveMsg(List<QDMessage> msgs, String chatId) { events.add("receive " + chatId + " " + msgs.get(0).getMsgId()); }
        public void onMessageRead(String id, long msgNum) { events.add("read " + id + " " + msgNum); }
        public void onSecretMessageRead(String id, long msgNum) { }
        public void onMessageCanceled(String chatId, String msgId) { events.add("cancel " + chatId + " " + msgId); }
        public void onDeleteMessage(String chatId, String msgId) { }
        public void onMessageConfirmed(String msgId) { }
        public void onCmdMessageRead(String cmd, String fromId) { }
        public void onMessageSetTopOrUnTop(String chatId) { }
        public void onMessageClear() { }
    };

    @Before
    public void setUp() throws Exception {
        s = new server.StubServer(0, 0).start();
        app = RuntimeEnvironment.getApplication();
        // The host's part of bindService: the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QDIMService.class),
                Robolectric.setupService(QDIMService.class).onBind(null));
        client = QDClient.getInstance();
        client.init(app);
        // Lets the service connection land before the login info is set up.
        idle();
        // As the login settings screen saves it.
        QDLoginInfo info = QDLoginInfo.getInstance();
        info.setLoginServer("127.0.0.1");
        info.setLoginPort(s.getImPort());
        info.setWebApiServer("http://127.0.0.1:" + s.getHttpPort() + "/");
        // Saved before login, which reads the server and port from QDLoginInfo.
        info.save();
        QDMessageCallBackManager.getInstance().addCallBack(listener);
    }

    @After
    public void tearDown() throws Exception {
        QDMessageCallBackManager.getInstance().removeCallBack(listener);
        // Removed here because the login callback is registered through client.login and stays in
        // the static manager.
        QDLoginCallBackManager.getInstance().removeCallBack(login);
        if (bob != null) {
            bob.sock.close();
        }
        s.stop();
        // Static singletons outlive Robolectric's per-test application: start them afresh.
        AppRun.forget();
    }

    @Test
    public void personMessagesGoBothWays() throws Exception {
        loginBoth();
        // send returns the stored row, so status and msgNum are the values that the ack wrote.
        QDMessage mine = send(client.createTextMessage("u2", "Bob Li", "hi bob"));
        assertEquals(1, mine.getStatus());
        assertTrue(mine.getMsgNum() > 0);
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        // One string combines msgId, sender and text, so a failure shows all three fields
        // together.
        assertEquals(mine.getMsgId() + " u1 hi bob", got.get("msgId").getAsString() + " "
                + got.get("senderAccount").getAsString() + " " + got.get("text").getAsString());

        bob.call("sendMessage", "msg", msg("b1", "ctype", 0, "receiverAccount", "u1", "text", "hi alice"));
        QDMessage in = awaitEvent("receive u2 b1", "b1");
        assertEquals("hi alice", in.getText());
        assertEquals(1, in.getDirection());
        assertEquals(0, in.getIsRead());
        // One unread message from u2 gives u2's session a count of 1.
        assertEquals(1, QDSessionDao.getInstance().getSessionById("u2").getPoint());
    }

    @Test
    public void groupMessagesGoBothWays() throws Exception {
        loginBoth();
        QDMessage mine = send(client.createGTextMessage("g1", "Project Team", "hello team"));
        assertEquals(1, mine.getStatus());
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("g1 hello team", got.get("groupId").getAsString() + " " + got.get("text").getAsString());

        // Bob's message carries no groupName, yet the row Alice stores has "Project Team"; the row
        // also has ctype 1 and the session has type 2.
        bob.call("sendGMessage", "msg", msg("b2", "groupId", "g1", "text", "hi all"));
        QDMessage in = awaitEvent("receive g1 b2", "b2");
        assertEquals(1, in.getCtype());
        assertEquals("Project Team", in.getGroupName());
        assertEquals(2, QDSessionDao.getInstance().getSessionById("g1").getType());
    }

    @Test
    public void readReceiptsMarkSentMessagesRead() throws Exception {
        loginBoth();
        QDMessage first = send(client.createTextMessage("u2", "Bob Li", "one"));
        QDMessage second = send(client.createTextMessage("u2", "Bob Li", "two"));
        // Bob acknowledges only the first message, by its msgNum.
        bob.call("setMsgRead", "msg", msg(first.getMsgId(), "senderAccount", "u1", "msgNum", first.getMsgNum(), "ctype", 0));
        assertEquals(3, awaitEvent("read u2 " + first.getMsgNum(), first.getMsgId()).getStatus());
        // The receipt for the first message leaves the second at status 1.
        assertEquals(1, QDMessageDao.getInstance().getMessageByMsgId(second.getMsgId()).getStatus());

        // Alice reads Bob's message: Bob hears of it.
        bob.call("sendMessage", "msg", msg("b3", "ctype", 0, "receiverAccount", "u1", "text", "read me"));
        // Marking Bob's message read on Alice's side makes the server send Bob a messageRead with
        // Alice's id.
        client.setMsgRead(awaitEvent("receive u2 b3", "b3"));
        JsonObject read = bob.next("messageRead");
        assertEquals("u1", read.get("id").getAsString());
    }

    @Test
    public void revokeReachesThePeer() throws Exception {
        loginBoth();
        QDMessage mine = send(client.createTextMessage("u2", "Bob Li", "oops"));
        final List<Object> done = new ArrayList<>();
        client.revokeMessage(mine, new QDResultCallBack() {
            public void onSuccess(Object data) { done.add(data); }
            public void onError(String error) { done.add(error); }
        });
        // Bob hears of the revoke before Alice's callback is checked, so both orders of arrival
        // are covered.
        assertEquals(mine.getMsgId(), bob.next("messageCanceled").get("msgId").getAsString());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !done.isEmpty();
            }
        });
        // The revoked message keeps its row, but its type changes to "cancel".
        assertEquals("cancel", QDMessageDao.getInstance().getMessageByMsgId(mine.getMsgId()).getType());

        bob.call("sendMessage", "msg", msg("b4", "ctype", 0, "receiverAccount", "u1", "text", "wrong chat"));
        awaitEvent("receive u2 b4", "b4");
        bob.call("revokeMessage", "msg", msg("b4"));
        assertEquals("cancel", awaitEvent("cancel u2 b4", "b4").getType());
    }

    @Test
    public void wrongPasswordFailsWith208() throws Exception {
        loginAlice("nope", "208");
        // The failure event is "208 " followed by the server's info; substring(4) removes the code
        // and the space, leaving the JSON.
        String info = events.get(0).substring(4);
        JsonObject o = JsonParser.parseString(info).getAsJsonObject();
        // One failed attempt out of a limit of five.
        assertEquals(1, o.get("locked_pwd_curcount").getAsInt());
        assertEquals(5, o.get("locked_pwd_limitcount").getAsInt());
        assertFalse(client.isOnline());
        assertFalse(has("success"));
    }

    @Test
    public void logoutBroadcastsLoginOut() throws Exception {
        loginAlice("alice123", "complete");
        assertTrue(client.isOnline());
        final List<Intent> got = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(QDClient.RECEIVER_LOGIN_OUT), Context.RECEIVER_NOT_EXPORTED);
        client.loginOut();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !got.isEmpty();
            }
        });
        // The logout broadcast has arrived by this point; the saved login flag must be cleared and
        // the client offline.
        assertFalse(QDLoginInfo.getInstance().isLogin());
        assertFalse(client.isOnline());
    }

    /** As QDLoginActivity logs in: a password option, then QDClient.login. */
    void loginAlice(String pwd, final String expect) throws Exception {
        // events is not cleared here, so expect must be a prefix that no earlier event in the test
        // already has.
        QDSystemOption option = new QDSystemOption();
        option.setServer(QDLoginInfo.getInstance().getLoginServer());
        option.setPort(QDLoginInfo.getInstance().getLoginPort());
        option.setLoginFlag(0);
        option.setEntry(true);
        client.setOption(option);
        client.login("alice", pwd, login);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return has(expect);
            }
        });
    }

    void loginBoth() throws Exception {
        loginAlice("alice123", "complete");
        bob = new AppRun.Peer(s.getImPort());
        // Bob logs in on the raw socket with password login; code 0 is the answer the test
        // requires.
        assertEquals(0, bob.call("login", "account", "bob", "password", "bob123", "loginFlag", 0).get("code").getAsInt());
    }

    boolean has(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Sends m through QDClient and waits for the ack; returns the stored row. */
    QDMessage send(final QDMessage m) throws Exception {
        final List<Object> acks = new ArrayList<>();
        QDResultCallBack cb = new QDResultCallBack() {
            public void onSuccess(Object data) { acks.add(data); }
            public void onError(String error) { acks.add(error); }
        };
        // ctype 1 marks a group message, which goes through sendGMessage; others go through
        // sendMessage.
        if (m.getCtype() == 1) {
            client.sendGMessage(m, cb);
        } else {
            client.sendMessage(m, cb);
        }
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !acks.isEmpty();
            }
        });
        // Errors are stored as Strings and ack data as any other type, so the instanceof check
        // tells failure apart.
        assertFalse("error " + acks.get(0), acks.get(0) instanceof String);
        return QDMessageDao.getInstance().getMessageByMsgId(m.getMsgId());
    }

    QDMessage awaitEvent(final String e, String msgId) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return has(e);
            }
        });
        // Waits for the listener event, then reads that message's row.
        return QDMessageDao.getInstance().getMessageByMsgId(msgId);
    }

    /**
     * QDIMService.args turns the key/value pairs into a JsonObject; msgId and type "text" are then
     * added. For example, msg("b4") gives {"msgId":"b4","type":"text"}.
     */
    static JsonObject msg(String msgId, Object... kv) {
        JsonObject m = QDIMService.args(kv);
        m.addProperty("msgId", msgId);
        m.addProperty("type", "text");
        return m;
    }

    /** The second account: the stand-in's wire format, read on the test thread. */
}
