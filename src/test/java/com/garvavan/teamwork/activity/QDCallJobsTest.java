/*
 * Exercises voice calls between the logged-in user and peers connected as other users. Each test
 * checks the invite the peer receives and the record the call leaves in the messages. Each test
 * logs in through the AppRun rule, has a peer message or call so the conversation exists, and
 * follows the Intents the app fires into the call pages. hangUp calls the JavaScript bridge that
 * the page registers as broadcaster, with the event the bundled page itself sends, so the native
 * end-of-call path runs as it would from the page. The person call, the incoming call and the
 * group call each check the room data the server issued.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.database.QDMessageDao;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.clickRow;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls as alice (alice/alice123) makes and takes them, with bob (bob/bob123) and carol on raw sockets: the web call
 * page (the stand-in page www/index.html, whose hang-up is fed to the bridge it reports through) and the group call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDCallJobsTest {
    @Rule
    public AppRun run = new AppRun();
    /**
     * The application under test, kept to grant permissions and to read the bundled assets.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Microphone and camera are granted up front so the call pages meet no system request; the
        // app's own prompt is agreed separately where it appears.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /**
     * The call page's own hang-up: what the page hands to broadcaster.fireNativeEvent.
     */
    static void hangUp(QDAudioActivity page) throws Exception {
        // Robolectric's shadow WebView keeps the JavaScript interfaces added to it, so the object
        // added as broadcaster can be fetched and its method called by reflection. setAccessible
        // lets that call go through even when the bridge class is not public.
        WebView view = (WebView) page.webView.getView();
        Object bridge = shadowOf(view).getJavascriptInterface("broadcaster");
        Method fire = bridge.getClass().getMethod("fireNativeEvent", String.class, String.class);
        fire.setAccessible(true);
        // The event's timeStr, 00:00:07, is the call length that the stored record's text is
        // expected to end with.
        fire.invoke(bridge, "meeting.event", "{\"recode\":1001,\"timeStr\":\"00:00:07\"}");
        AppRun.idle();
        // The page finishing shows that the event reached the native side.
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPersonCallReachesBobAndLeavesItsRecordInTheChat() throws Exception {
        QDMainActivity main = run.start(null).login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // Bob's message puts his chat on the conversation list.
        bob.send("u1", "text", "Can we talk?");
        QDPersonChatActivity chat = AppRun.openRow(main, "Bob Li");
        // The chat's voice function starts the call, and agree accepts the app's prompt before
        // QDAVActivity is opened.
        AppRun.function(chat, R.mipmap.im_chat_func_voice);
        AppRun.agree(chat);
        open(next(QDAVActivity.class));
        // Once the server has made the room, the app sends bob the invite and opens the call page.
        Intent call = next(QDAudioActivity.class);

        // The invite reaches bob's socket as meetingReceive with a MeetReq command. Its body is
        // the room as a JSON string, so it is parsed a second time.
        JsonObject invite = bob.next("meetingReceive");
        assertEquals("MeetReq", invite.get("cmdName").getAsString());
        JsonObject room = JsonParser.parseString(invite.get("body").getAsString()).getAsJsonObject();
        assertEquals("u1", room.get("create_uid").getAsString());
        QDAudioActivity page = open(call);
        String url = shadowOf((WebView) page.webView.getView()).getLastLoadedUrl();
        // The page URL carries the room id as rd, followed by p=1. The asset check confirms the
        // bundled page fires the same event that hangUp feeds in.
        assertTrue(url, url.startsWith("file:///android_asset/www/index.html#/service?rd=" + room.get("md_room_id").getAsString() + "&p=1"));
        try (InputStream in = app.getAssets().open("www/index.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("broadcaster.fireNativeEvent('meeting.event'"));
        }

        hangUp(page);
        // The call leaves a netaudio message as the chat's last one; here direction 0 goes with
        // the outgoing call, and the text ends with the duration from the hang-up event.
        QDMessage record = chat.chatAdapter.messages.get(chat.chatAdapter.messages.size() - 1);
        assertEquals("netaudio", record.getType());
        assertEquals(0, record.getDirection());
        assertTrue(record.getText().endsWith("00:00:07"));
    }

    @Test
    public void bobsCallRingsOnTheMainScreenAndIsAnswered() throws Exception {
        run.start(null).login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        // Bob creates the room himself over HTTP. He then sends it to u1 as an avCmd, the same
        // MeetReq with a room body that the app sends in the first test.
        JsonObject room = bob.http("api/media/create_room.html", "name", "Alice Chen", "room_type", 0, "type", 0, "role", 0)
                .getAsJsonObject("data");
        bob.call("avCmd", "to", "u1", "cmdName", "MeetReq", "body", room.toString());

        Intent ring = next(QDAudioActivity.class);
        // The defaults passed are the opposite of the expected values, so a missing extra fails
        // the check instead of passing.
        assertFalse(ring.getBooleanExtra("isOut", true));
        assertTrue(ring.getBooleanExtra("isAudio", false));
        QDAudioActivity page = open(ring);
        assertTrue(shadowOf((WebView) page.webView.getView()).getLastLoadedUrl().contains("rd=" + room.get("md_room_id").getAsString()));
        hangUp(page);
        // No chat is open for this call, so its record is read from the message database under
        // bob's account u2; direction 1 and sender u2 go with the received call.
        List<QDMessage> messages = QDMessageDao.getInstance().getMessagesByAccount("u2");
        QDMessage record = messages.get(messages.size() - 1);
        assertEquals("netaudio", record.getType());
        assertEquals(1, record.getDirection());
        assertEquals("u2", record.getSenderAccount());
    }

    @Test
    public void aGroupCallRingsTheTwoPickedMembers() throws Exception {
        // The server offers calls in groups (cflag 8388608).
        QDMainActivity main = run.start(seed -> {
            JsonObject config = seed.getAsJsonObject("config");
            config.addProperty("cflag", config.get("cflag").getAsInt() | 8388608);
        }).login("alice", "alice123");
        AppRun.Peer bob = run.peer("bob", "bob123");
        AppRun.Peer carol = run.peer("carol", "carol123");
        bob.send("g1", "text", "Can we talk?");
        QDGroupChatActivity chat = AppRun.openRow(main, "Project Team");
        // In a group chat the voice function opens a member picker instead of starting a call.
        QDCallMultiMemberActivity pick = open(AppRun.function(chat, R.mipmap.im_chat_func_voice));
        clickRow(pick.listView, "Bob Li");
        clickRow(pick.listView, "Carol Wang");
        click(pick.sureButton);
        open(next(QDCallMultiActivity.class));

        // Both picked members get the same invite. Its users list has the caller u1 first with
        // status 1, then u2 and u3 with status 0.
        for (AppRun.Peer peer : new AppRun.Peer[]{bob, carol}) {
            JsonObject invite = peer.next("meetingReceive");
            assertEquals("MeetReq", invite.get("cmdName").getAsString());
            JsonObject room = JsonParser.parseString(invite.get("body").getAsString()).getAsJsonObject();
            assertEquals("g1", room.get("target_id").getAsString());
            List<String> invited = new ArrayList<>();
            for (JsonElement user : room.getAsJsonArray("users")) {
                invited.add(user.getAsJsonObject().get("id").getAsString() + ":" + user.getAsJsonObject().get("status").getAsInt());
            }
            assertEquals("[u1:1, u2:0, u3:0]", invited.toString());
        }
    }
}
