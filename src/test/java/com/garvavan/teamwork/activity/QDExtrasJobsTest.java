package com.garvavan.teamwork.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.eldanix.base.bean.QDMessage;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDContactFragment;
import com.garvavan.teamwork.fragment.QDWebFragment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import unnamed.ChatItemViews;
import unnamed.MultiClickListener;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs off the main paths, as alice (alice/alice123) takes them from the main screen against the stand-in, with bob
 * on a raw socket as the other side: collections, a chat's files, scan results, WeChat share, the camera screens and
 * the permission dialog. What only a device has (the camera's frames, the decoded QR text) is fed where the app
 * takes it in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDExtrasJobsTest {
    @Rule
    public AppRun run = new AppRun();
    QDMainActivity main;
    AppRun.Peer bob;

    @Before
    public void setUp() throws Exception {
        // The server's scan whitelist: addresses of the company's own site open in the app.
        main = run.start(seed -> seed.getAsJsonObject("config").getAsJsonObject("client_ext")
                .addProperty("scan_whitelist", "https://work.example.com/")).login("alice", "alice123");
        bob = run.peer("bob", "bob123");
    }

    @Test
    public void aCollectedMessageIsListedAndSentAndItsPictureShown() throws Exception {
        QDPersonChatActivity chat = chatWithBob();
        send("text", "Lunch at noon?", null);
        send("image", "[Picture]", "{\"name\":\"a.png\",\"size\":3,\"url\":\"/files/x/a.png\",\"fileid\":\"f9\",\"gid\":\"f9\"}");
        await(() -> chat.chatAdapter.getCount() == 2);
        for (QDMessage m : chat.chatAdapter.messages) {
            ChatItemViews.collectMessage2(chat, m);
        }
        idle();
        Intent pick = function(chat, R.mipmap.im_chat_func_collect);
        QDCollectionActivity collections = open(pick);
        await(() -> collections.adapter.getCount() == 2);
        idle();

        // The pictures among them, on their own screen; a tap previews the picture from the server.
        click(collections.findViewById(R.id.tv_pic));
        QDCollectionPicActivity pictures = open(next(QDCollectionPicActivity.class));
        RecyclerView grid = pictures.recyclerView;
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        assertEquals(2, grid.getChildCount());
        click(grid.getChildAt(1));
        Intent preview = next(QDPreviewImgActivity.class);
        assertEquals("http://127.0.0.1:" + run.server.getHttpPort() + "/files/x/a.png", preview.getStringArrayListExtra("imgList").get(0));

        // The text, picked for the chat, goes to bob.
        tap(collections.listView, 1);
        assertTrue(collections.dialog.isShowing());
        click(collections.dialog.findViewById(R.id.tv_sure));
        returnTo(chat, pick, collections);
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("Lunch at noon?", got.get("text").getAsString());
    }

    @Test
    public void theChatsFilesAreListedFromItsSettings() throws Exception {
        QDPersonChatActivity chat = chatWithBob();
        send("text", "Here are the minutes", null);
        send("file", "[File]", "{\"name\":\"minutes.txt\",\"size\":12,\"url\":\"/files/x/minutes.txt\"}");
        await(() -> chat.chatAdapter.getCount() == 2);
        click(chat.ivTitleRight);
        Activity settings = open(next(QDPersonSettingActivity.class));
        click(settings.findViewById(R.id.view_history));
        Activity search = open(next(QDGroupSearchActivity.class));
        click(search.findViewById(R.id.tv_search_file));
        QDGroupSearchResultActivity files = open(next(QDGroupSearchResultActivity.class));
        RecyclerView list = files.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
        String row = ((TextView) list.getChildAt(0)).getText().toString();
        assertTrue(row, row.endsWith("Bob Li\nminutes.txt"));
    }

    @Test
    public void scannedTextOpensItsPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // What the camera's decoder reads goes to the scan screen's result path.
        QDScanActivity scan = scan();
        scan.onScanned("Room 301, 3rd floor");
        assertTrue(scan.isFinishing());
        Activity result = open(next(QDScanResultActivity.class));
        assertEquals("Room 301, 3rd floor", ((TextView) result.findViewById(R.id.tv_content)).getText().toString());

        scan().onScanned("https://work.example.com/forms/7");
        assertEquals("https://work.example.com/forms/7", next(QDWebActivity.class).getStringExtra("webUrl"));

        // A user's code: a friend request to that user.
        scan().onScanned("{\"app\":1,\"id\":\"u4\",\"name\":\"Dave Zhao\",\"avatar\":\"\"}");
        Activity add = open(next(QDAddContactActivity.class));
        assertEquals("u4", add.getIntent().getStringExtra("userId"));
        assertEquals("Dave Zhao", ((TextView) add.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void aPageSharedToWeChatWithoutWeChatSaysSo() throws Exception {
        click(main.tabViews[3]);
        QDWebFragment web = (QDWebFragment) main.fragments[3];
        // The page's script asks for the share menu through the app's bridge.
        web.new JsBridge().function("{\"fun\":\"startShareMenu\",\"callback\":\"cb1\",\"params\":"
                + "{\"url\":\"https://work.example.com/news/1\",\"title\":\"Q3 results\"}}");
        idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        click(menu.getContentView().findViewById(R.id.tv_share_wechat));
        assertEquals(main.getString(R.string.install_wechat), ShadowToast.getTextOfLatestToast());
        assertTrue(!menu.isShowing());
    }

    // ---- the user's hands ----

    /** The main screen's add menu, its scan entry. */
    QDScanActivity scan() throws Exception {
        click(main.ivTitleRight);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.view.ViewGroup rows = popup.getContentView().findViewById(R.id.layout_container);
        click(rows.getChildAt(2));
        return open(next(QDScanActivity.class));
    }

    QDPersonChatActivity chatWithBob() throws Exception {
        click(main.tabViews[1]);
        QDContactFragment contacts = (QDContactFragment) main.fragments[1];
        for (int i = 0; i < contacts.adapter.getCount(); i++) {
            if ("u2".equals(contacts.adapter.getItem(i).getId())) {
                tap(contacts.listView, i);
            }
        }
        Activity detail = open(next(QDUserDetailActivity.class));
        await(() -> detail.findViewById(R.id.tv_send_msg).isShown());
        click(detail.findViewById(R.id.tv_send_msg));
        return open(next(QDPersonChatActivity.class));
    }

    void send(String type, String text, String fileInfo) throws Exception {
        JsonObject msg = new JsonObject();
        msg.addProperty("msgId", UUID.randomUUID().toString());
        msg.addProperty("type", type);
        msg.addProperty("receiverAccount", "u1");
        msg.addProperty("receiverName", "Alice Chen");
        msg.addProperty("ctype", 0);
        msg.addProperty("text", text);
        msg.addProperty("subject", text);
        if (fileInfo != null) {
            msg.addProperty("fileInfo", fileInfo);
        }
        assertEquals(0, bob.call("sendMessage", "msg", msg).get("code").getAsInt());
    }

    static void returnTo(Activity caller, Intent request, Activity started) {
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    static Intent function(QDChatActivity chat, int icon) throws Exception {
        click(chat.funcImage);
        GridView grid = find(chat.funcPanel.getView(), GridView.class);
        tap(grid, chat.funcPanel.icons.indexOf(icon));
        return shadowOf(chat).getNextStartedActivity();
    }

    static void tap(AdapterView<?> list, int position) throws Exception {
        Thread.sleep(MultiClickListener.MIN_INTERVAL + 20);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
