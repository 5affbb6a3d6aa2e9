package com.garvavan.teamwork.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.eldanix.base.bean.QDMessage;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDSearchEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import unnamed.ChatFunctionPanel;
import unnamed.EmojiHelper;
import unnamed.MultiItemClickListener;
import unnamed.VoiceRecorder;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat jobs as alice (alice/alice123) runs them from the main screen against the stand-in, with bob (u2) on a raw
 * socket as the other side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class QDChatJobsTest {
    @Rule
    public AppRun run = new AppRun();
    QDMainActivity main;
    AppRun.Peer bob;

    @Before
    public void setUp() throws Exception {
        main = run.start(null).login("alice", "alice123");
        bob = run.peer("bob", "bob123");
    }

    /**
     * A message from the peer: a text (or other type) to a user, or to a group when to starts with "g"; a secret one
     * with the field ctype 4.
     */
    static JsonObject send(AppRun.Peer peer, String to, String type, String text, Object... fields) throws Exception {
        JsonObject msg = new JsonObject();
        msg.addProperty("msgId", UUID.randomUUID().toString());
        msg.addProperty("type", type);
        msg.addProperty(to.startsWith("g") ? "groupId" : "receiverAccount", to);
        msg.addProperty("ctype", to.startsWith("g") ? 1 : 0);
        msg.addProperty("text", text);
        msg.addProperty("subject", text);
        for (int i = 0; i < fields.length; i += 2) {
            msg.addProperty((String) fields[i], String.valueOf(fields[i + 1]));
        }
        String cmd = to.startsWith("g") ? "sendGMessage" : msg.get("ctype").getAsInt() == 4 ? "sendSecretMessage" : "sendMessage";
        JsonObject reply = peer.call(cmd, "msg", msg);
        assertEquals(reply.toString(), 0, reply.get("code").getAsInt());
        msg.add("msgNum", reply.getAsJsonObject("data").get("msgNum"));
        return msg;
    }

    /** Searches from the main screen's search box and opens the result the predicate picks. */
    static Activity searchAndOpen(QDMainActivity main, String key, Predicate<QDSearchEntity> pick) throws Exception {
        click(main.findViewById(R.id.view_search));
        final QDSearchAllActivity search = open(next(QDSearchAllActivity.class));
        search.searchEditText.setText(key);
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final int[] at = {-1};
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < search.resultAdapter.getCount(); i++) {
                    if (pick.test(search.resultAdapter.getItem(i))) {
                        at[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        Thread.sleep(MultiItemClickListener.MIN_INTERVAL + 20);
        search.resultList.performItemClick(null, at[0], 0);
        return open(next());
    }

    /** The chat the main screen's conversation row of the given name opens. */
    static <T extends Activity> T openRow(QDMainActivity main, String name) throws Exception {
        final ListView list = main.findViewById(R.id.lv_list);
        final int[] at = {-1};
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                        at[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        Thread.sleep(MultiItemClickListener.MIN_INTERVAL + 20);
        list.performItemClick(null, at[0], 0);
        return open(next());
    }

    static void sendText(QDChatActivity chat, String text) throws Exception {
        chat.inputEdit.setText(text);
        click(chat.sendButton);
    }

    @Test
    public void personChatTextWithEmojiBothWays() throws Exception {
        Activity user = searchAndOpen(main, "Bob", e -> e.getType() == 3);
        assertEquals(View.VISIBLE, user.findViewById(R.id.tv_send_msg).getVisibility());
        click(user.findViewById(R.id.tv_send_msg));
        final QDPersonChatActivity chat = open(next(QDPersonChatActivity.class));

        // An empty text is not sent: nothing in the list, and bob's next message is the real one.
        sendText(chat, "   ");
        assertEquals(0, chat.chatAdapter.getCount());
        sendText(chat, "Lunch? \uD83D\uDE00");
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("Lunch? \uD83D\uDE00", got.get("text").getAsString());
        assertEquals("u1", got.get("senderAccount").getAsString());

        send(bob, "u1", "text", "Sure \uD83D\uDC4D");
        await(() -> chat.chatAdapter.getCount() == 2);
        QDMessage received = chat.chatAdapter.getItem(1);
        assertEquals("Sure \uD83D\uDC4D", received.getText());
        assertEquals(1, received.getDirection());
        // The emoji shows as its panel art in the bubble.
        await(() -> chat.chatAdapter.viewCache.get(received.getMsgId()) != null);
        TextView bubble = chat.chatAdapter.viewCache.get(received.getMsgId()).findViewById(R.id.tv_content);
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
    }

    @Test
    public void openingTheChatAcknowledgesTheLatestMessage() throws Exception {
        long last = 0;
        for (int i = 0; i < 5; i++) {
            last = send(bob, "u1", "text", "Point " + i).get("msgNum").getAsLong();
        }
        openRow(main, "Bob Li");
        JsonObject read = bob.next("messageRead");
        assertEquals("u1", read.get("id").getAsString());
        assertEquals(last, read.get("msgNum").getAsLong());
    }

    @Test
    public void emojiPanelShowsAndSendsEachEmoji() throws Exception {
        send(bob, "u1", "text", "hi");
        final QDPersonChatActivity chat = openRow(main, "Bob Li");
        click(chat.faceImage);
        final GridView grid = emojiGrid(chat.facePanel.getView());
        int count = EmojiHelper.CODE_POINTS.length;
        StringBuilder all = new StringBuilder();
        // Each emoji shows its art and goes into the input; the padding cell after them is blank and adds nothing.
        for (int i = 0; i <= count; i++) {
            grid.setSelection(i);
            idle();
            final ImageView cell = (ImageView) grid.getChildAt(i - grid.getFirstVisiblePosition());
            if (i < count) {
                await(() -> cell.getDrawable() != null);
                all.appendCodePoint(EmojiHelper.CODE_POINTS[i]);
            }
            ((MultiItemClickListener) grid.getOnItemClickListener()).lastClickTime = 0;
            grid.performItemClick(cell, i, 0);
        }
        assertEquals(all.toString(), chat.inputEdit.getText().toString());
        click(chat.sendButton);
        assertEquals(all.toString(), bob.next("receiveMsg").getAsJsonObject("msg").get("text").getAsString());
    }

    @Test
    public void groupChatAtReachesTheMembers() throws Exception {
        AppRun.Peer carol = run.peer("carol", "carol123");
        final QDGroupChatActivity chat = (QDGroupChatActivity) searchAndOpen(main, "Project", e -> e.getType() == 2);
        chat.inputEdit.setText("Review ");
        chat.inputEdit.setSelection(7);
        chat.inputEdit.getText().insert(7, "@");
        QDGroupMemberListActivity picker = open(next(QDGroupMemberListActivity.class));
        await(() -> picker.memberAdapter != null && picker.memberAdapter.getCount() > 0);
        for (int i = 0; i < picker.memberAdapter.getCount(); i++) {
            if ("u3".equals(picker.memberAdapter.getItem(i).getAccount())) {
                Thread.sleep(MultiItemClickListener.MIN_INTERVAL + 20);
                picker.listView.performItemClick(null, i + 1, 0);
            }
        }
        click(picker.atSureButton);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Review @Carol Wang ", chat.inputEdit.getText().toString());
        click(chat.sendButton);
        for (AppRun.Peer member : new AppRun.Peer[]{bob, carol}) {
            JsonObject got = member.next("receiveMsg").getAsJsonObject("msg");
            assertEquals("g1", got.get("groupId").getAsString());
            JsonObject at = JsonParser.parseString(got.get("extData").getAsString()).getAsJsonObject().getAsJsonArray("at").get(0).getAsJsonObject();
            assertEquals("u3", at.get("userid").getAsString());
            assertEquals(7, at.get("start_position").getAsInt());
        }
    }

    @Test
    public void secretChatFromTheProfile() throws Exception {
        Activity user = searchAndOpen(main, "Bob", e -> e.getType() == 3);
        assertEquals(View.VISIBLE, user.findViewById(R.id.tv_secret_chat).getVisibility());
        click(user.findViewById(R.id.tv_secret_chat));
        final QDSecretChatActivity chat = open(next(QDSecretChatActivity.class));
        sendText(chat, "Only for you");
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("Only for you", got.get("text").getAsString());
        assertEquals(4, got.get("ctype").getAsInt());

        // Bob's secret answer shows in the secret chat, not in the plain one.
        send(bob, "u1", "text", "Got it", "ctype", 4);
        await(() -> chat.chatAdapter.getCount() == 2);
        assertEquals("Got it", chat.chatAdapter.getItem(1).getText());
    }

    @Test
    public void typingAndShakeBothWays() throws Exception {
        send(bob, "u1", "text", "hi");
        final QDPersonChatActivity chat = openRow(main, "Bob Li");
        chat.inputEdit.setText("typ");
        JsonObject typing = bob.next("cmdMessageRead");
        assertEquals("writing", typing.get("type").getAsString());
        assertEquals("u1", typing.get("from").getAsString());
        bob.call("sendWritingCmd", "to", "u1");
        await(() -> main.getString(R.string.im_writing).equals(chat.tvTitleName.getText().toString()));

        click(chat.funcImage);
        clickFunction(chat, R.mipmap.im_chat_func_shake);
        JsonObject shake = bob.next("cmdMessageRead");
        assertEquals("shake", shake.get("type").getAsString());
        bob.call("sendCmdMessage", "to", "u1", "type", "shake");
        final String shook = "Bob Li" + main.getString(R.string.send_shake);
        await(() -> shook.equals(rowText(chat, chat.chatAdapter.getCount() - 1, R.id.tv_notify)));
    }

    @Test
    public void picturesFromTheServerShow() throws Exception {
        JsonObject image = upload(run, "u2", "file", "a.png", png(), null, null);
        JsonObject video = upload(run, "u2", "file", "v.mp4", new byte[]{0, 0, 0, 24}, "t.png", png());
        JsonObject imageMsg = send(bob, "u1", "image", "[Picture]", "fileInfo", image);
        JsonObject videoMsg = send(bob, "u1", "video", "[Video]", "fileInfo", video);
        final QDPersonChatActivity chat = openRow(main, "Bob Li");
        await(() -> chat.chatAdapter.getCount() == 2);
        final ImageView picture = (ImageView) chat.chatAdapter.viewCache.get(imageMsg.get("msgId").getAsString());
        final ImageView thumb = chat.chatAdapter.viewCache.get(videoMsg.get("msgId").getAsString()).findViewById(R.id.iv_icon);
        await(() -> picture.getDrawable() != null && thumb.getDrawable() != null);

        // A background from the album, set on the chat's settings screen.
        File file = File.createTempFile("back", ".png");
        Files.write(file.toPath(), png());
        album(file);
        click(chat.ivTitleRight);
        Activity settings = open(next(QDPersonSettingActivity.class));
        click(settings.findViewById(R.id.view_background));
        Activity background = open(next(QDSetChatBackgroundActivity.class));
        click(background.findViewById(R.id.view_album));
        QDPhotosActivity photos = open(next(QDPhotosActivity.class));
        agreePermission(photos);
        await(() -> photos.adapter.getCount() == 1);
        Thread.sleep(MultiItemClickListener.MIN_INTERVAL + 20);
        photos.gridView.performItemClick(null, 0, 0);
        click(photos.tvTitleRight);
        shadowOf(background).receiveResult(shadowOf(background).getNextStartedActivityForResult().intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        await(() -> chat.backImage.getDrawable() != null);
    }

    @Test
    public void readListOfAGroupMessage() throws Exception {
        run.peer("carol", "carol123");
        final QDGroupChatActivity chat = (QDGroupChatActivity) searchAndOpen(main, "Project", e -> e.getType() == 2);
        sendText(chat, "Standup at 10");
        bob.call("setGMsgRead", "msg", bob.next("receiveMsg").getAsJsonObject("msg"));
        final int last = chat.chatAdapter.getCount() - 1;
        await(() -> chat.chatAdapter.getItem(last).getStatus() == 1);
        idle();
        click(chat.messageList.getChildAt(last - chat.messageList.getFirstVisiblePosition()).findViewById(R.id.tv_read_status));
        final QDReadStatusActivity page = open(next(QDReadStatusActivity.class));
        await(() -> page.readList.size() + page.unreadList.size() == 2);
        assertEquals("Carol Wang", page.unreadList.get(0).getAsJsonObject().get("name").getAsString());
        click(page.readText);
        assertEquals(1, page.adapter.getCount());
        assertEquals("Bob Li", ((JsonObject) page.adapter.getItem(0)).get("name").getAsString());
    }

    @Test
    public void slidingUpWhileRecordingShowsTheCancelHint() throws Exception {
        send(bob, "u1", "text", "hi");
        final QDPersonChatActivity chat = openRow(main, "Bob Li");
        click(chat.switchImage);
        agreePermission(chat);
        assertEquals(View.VISIBLE, chat.voiceButton.getVisibility());
        touch(chat.voiceButton, MotionEvent.ACTION_DOWN, 500);
        assertEquals(View.VISIBLE, VoiceRecorder.getInstance().timeText.getVisibility());
        touch(chat.voiceButton, MotionEvent.ACTION_MOVE, 400);
        assertEquals(View.GONE, VoiceRecorder.getInstance().timeText.getVisibility());
        touch(chat.voiceButton, MotionEvent.ACTION_MOVE, 480);
        assertEquals(View.VISIBLE, VoiceRecorder.getInstance().timeText.getVisibility());
        touch(chat.voiceButton, MotionEvent.ACTION_UP, 400);
        assertTrue(VoiceRecorder.getInstance().isIdle());
    }

    static void touch(View view, int action, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A small real PNG. */
    static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A file the user uploads to the stand-in (with a thumbnail when thumbName is given); the file record. */
    static JsonObject upload(AppRun run, String user, String part, String name, byte[] data, String thumbName, byte[] thumb) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.server.getHttpPort() + "/api/common/upload.html").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        OutputStream out = c.getOutputStream();
        out.write(("--b0\r\nContent-Disposition: form-data; name=\"user_id\"\r\n\r\n" + user + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("--b0\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        if (thumbName != null) {
            out.write(("\r\n--b0\r\nContent-Disposition: form-data; name=\"thumb\"; filename=\"" + thumbName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(thumb);
        }
        out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        JsonObject reply = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        return reply.getAsJsonObject("data");
    }

    /** The device's album as MediaStore serves it: the given pictures, newest first. */
    static void album(final File... pictures) {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                for (int i = 0; i < pictures.length; i++) {
                    File f = pictures[i];
                    cursor.addRow(new Object[]{i + 1, f.getPath(), f.getName(), f.lastModified() / 1000 - i, "image/png", f.length(), 0, 16, 16});
                }
                return cursor;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** The app's own permission explanation, agreed to, and the system's grant. */
    static void agreePermission(FragmentActivity activity) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("QDPermissionDialogFragment");
        if (dialog != null) {
            click(dialog.getView().findViewById(R.id.tv_agree));
        }
    }

    /** A tap on the function panel's cell of the given icon. */
    static void clickFunction(QDChatActivity chat, int icon) throws Exception {
        int index = chat.funcPanel.icons.indexOf(icon);
        ViewPager pager = chat.funcPanel.getView().findViewById(R.id.vp_function);
        pager.setCurrentItem(index / chat.funcPanel.pageSize);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if (((ChatFunctionPanel.PageAdapter) grid.getAdapter()).firstIndex == index / chat.funcPanel.pageSize * chat.funcPanel.pageSize) {
                Thread.sleep(1020);
                grid.performItemClick(null, index % chat.funcPanel.pageSize, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no function cell " + icon);
    }

    /** The text of a view in the chat's row at position. */
    static String rowText(QDChatActivity chat, int position, int id) {
        View row = chat.chatAdapter.getView(position, null, chat.messageList);
        TextView text = row.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    static GridView emojiGrid(View root) {
        if (root instanceof GridView && ((GridView) root).getNumColumns() == 8) {
            return (GridView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                GridView found = emojiGrid(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
