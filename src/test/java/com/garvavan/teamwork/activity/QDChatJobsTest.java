/*
 * Robolectric tests that drive the app's chat screens from a freshly logged-in main activity while
 * peer accounts send messages, commands and web posts through the server and read what the app
 * emits. Each test acts the way a user would, by searching, tapping, typing and going back. It
 * then checks two things: what the adapters and views show, and the JSON events a peer takes with
 * next. The static helpers at the end post web forms, rebuild rows to read their text, and check
 * that laid-out cards and text fit. JSON fields that hold JSON strings, such as content and
 * extData, are parsed a second time.
 */
package com.garvavan.teamwork.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.database.QDMessageDao;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import unnamed.EmojiHelper;
import unnamed.MultiItemClickListener;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static com.garvavan.teamwork.AppRun.open;
import static com.garvavan.teamwork.AppRun.sendText;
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
        // Every test starts from the main activity this login returns, with bob already signed in
        // as the peer whose events are read with next and whose messages are pushed with send.
        main = run.start(null).login("alice", "alice123");
        bob = run.peer("bob", "bob123");
    }

    @Test
    public void personChatTextWithEmojiBothWays() throws Exception {
        // The predicate takes the search hit of type 3, which these tests open as a person's
        // profile; the group tests take type 2 instead.
        Activity user = AppRun.search(main, "Bob", e -> e.getType() == 3);
        assertEquals(View.VISIBLE, user.findViewById(R.id.tv_send_msg).getVisibility());
        click(user.findViewById(R.id.tv_send_msg));
        final QDPersonChatActivity chat = open(next(QDPersonChatActivity.class));

        // An empty text is not sent: nothing in the list, and bob's next message is the real one.
        sendText(chat, "   ");
        // Whitespace-only text leaves the adapter empty; had it been sent, bob's first receiveMsg
        // below would carry it instead of the real text.
        assertEquals(0, chat.chatAdapter.getCount());
        sendText(chat, "Lunch? \uD83D\uDE00");
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("Lunch? \uD83D\uDE00", got.get("text").getAsString());
        // u1 is the logged-in account's id as peers see it, which is also why every peer send
        // below addresses u1.
        assertEquals("u1", got.get("senderAccount").getAsString());

        bob.send("u1", "text", "Sure \uD83D\uDC4D");
        // Two rows once the reply lands: the sent text at index 0 and the reply at index 1.
        await(() -> chat.chatAdapter.getCount() == 2);
        QDMessage received = chat.chatAdapter.getItem(1);
        assertEquals("Sure \uD83D\uDC4D", received.getText());
        // Direction 1 marks an incoming message; the sign-up test checks that the user's own card
        // has direction 0.
        assertEquals(1, received.getDirection());
        // The emoji shows as its panel art in the bubble.
        await(() -> chat.chatAdapter.viewCache.get(received.getMsgId()) != null);
        TextView bubble = chat.chatAdapter.viewCache.get(received.getMsgId()).findViewById(R.id.tv_content);
        // Exactly one ImageSpan means the single emoji in the reply was drawn as one image and the
        // words around it stayed text.
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
    }

    @Test
    public void aLongChineseDraftComesBackWhole() throws Exception {
        QDPersonChatActivity chat = AppRun.chatWith(main, "Bob Li");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            // Ten escaped chars per pass, so 60 passes build a 600-char draft, long enough that a
            // cut-off draft would fail the equality check.
            text.append("\u4f1a\u8bae\u6539\u5230\u5468\u4e94\u4e0b\u5348\u4e09\u70b9");
        }
        String draft = text.toString();
        chat.inputEdit.setText(draft);
        // Leaving by back is the step that must store the draft; reopening the same chat must then
        // restore it unchanged.
        chat.onBackPressed();
        QDPersonChatActivity again = AppRun.chatWith(main, "Bob Li");
        // The comparison waits for a non-empty field, so a draft that is filled in after the
        // screen opens is still caught.
        await(() -> again.inputEdit.length() > 0);
        assertEquals(draft, again.inputEdit.getText().toString());
    }

    @Test
    public void openingTheChatAcknowledgesTheLatestMessage() throws Exception {
        long last = 0;
        for (int i = 0; i < 5; i++) {
            // Only the msgNum of the fifth send (i = 4) survives the loop; the read receipt must
            // carry that newest number, not an earlier one.
            last = bob.send("u1", "text", "Point " + i).get("msgNum").getAsLong();
        }
        AppRun.openRow(main, "Bob Li");
        JsonObject read = bob.next("messageRead");
        assertEquals("u1", read.get("id").getAsString());
        assertEquals(last, read.get("msgNum").getAsLong());
    }

    @Test
    public void emojiPanelShowsAndSendsEachEmoji() throws Exception {
        bob.send("u1", "text", "hi");
        final QDPersonChatActivity chat = AppRun.openRow(main, "Bob Li");
        click(chat.faceImage);
        // The emoji page is the first GridView with 8 columns found below the panel's root view.
        final GridView grid = emojiGrid(chat.facePanel.getView());
        // The grid has one cell more than count: the blank padding cell at index count.
        int count = EmojiHelper.CODE_POINTS.length;
        StringBuilder all = new StringBuilder();
        // Each emoji shows its art and goes into the input; the padding cell after them is blank and adds nothing.
        for (int i = 0; i <= count; i++) {
            grid.setSelection(i);
            idle();
            // The grid only holds children for visible positions, so after setSelection the child
            // index is the position minus the first visible one, e.g. position 30 with 24 first
            // visible is child 6.
            final ImageView cell = (ImageView) grid.getChildAt(i - grid.getFirstVisiblePosition());
            if (i < count) {
                await(() -> cell.getDrawable() != null);
                all.appendCodePoint(EmojiHelper.CODE_POINTS[i]);
            }
            ((MultiItemClickListener) grid.getOnItemClickListener()).lastClickTime = 0;
            grid.performItemClick(cell, i, 0);
        }
        // The input must hold exactly the emoji in panel order; any text from the padding cell
        // would make it longer.
        assertEquals(all.toString(), chat.inputEdit.getText().toString());
        click(chat.sendButton);
        assertEquals(all.toString(), bob.next("receiveMsg").getAsJsonObject("msg").get("text").getAsString());
    }

    @Test
    public void aStickerOfTheServersPackageReachesBob() throws Exception {
        final QDPersonChatActivity chat = AppRun.chatWith(main, "Bob Li");
        click(chat.faceImage);
        // Child 2 is the third tab, whose page holds the sticker package the server provides.
        click(chat.facePanel.tabLayout.getChildAt(2));
        // The package's page shows both stickers' art from the server.
        final GridView grid = (GridView) AppRun.views(chat.facePanel.getView(),
                v -> v instanceof GridView && ((GridView) v).getCount() == 2).get(0);
        await(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(0)).getDrawable() != null
                && ((ImageView) grid.getChildAt(1)).getDrawable() != null);
        AppRun.clickRow(grid, 1);
        JsonObject sticker = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("emots", sticker.get("type").getAsString());
        // content arrives as a JSON string inside the message, so it is parsed again to reach text
        // and url.
        JsonObject content = JsonParser.parseString(sticker.get("content").getAsString()).getAsJsonObject();
        assertEquals("[cry]", content.get("text").getAsString());
        // A real HTTP request to the sticker's url must answer with a PNG content type, so the
        // message links to the stored image.
        assertEquals("image/png", new URL(content.get("url").getAsString()).openConnection().getContentType());
    }

    @Test
    public void groupChatAtReachesTheMembers() throws Exception {
        AppRun.Peer carol = run.peer("carol", "carol123");
        final QDGroupChatActivity chat = AppRun.search(main, "Project", e -> e.getType() == 2);
        // The text is 7 chars long; the cursor goes to 7 and an @ is typed there, which starts the
        // member picker.
        chat.inputEdit.setText("Review ");
        chat.inputEdit.setSelection(7);
        chat.inputEdit.getText().insert(7, "@");
        QDGroupMemberListActivity picker = open(next(QDGroupMemberListActivity.class));
        await(() -> picker.memberAdapter != null && picker.memberAdapter.getCount() > 0);
        AppRun.clickRow(picker.listView, "Carol Wang");
        click(picker.atSureButton);
        AppRun.result(chat, picker);
        // The chosen name and a trailing space follow the typed @, which stays at index 7.
        assertEquals("Review @Carol Wang ", chat.inputEdit.getText().toString());
        click(chat.sendButton);
        // Both members get the same group message, and each copy must name group g1 and a mention
        // of u3 at index 7.
        for (AppRun.Peer member : new AppRun.Peer[]{bob, carol}) {
            JsonObject got = member.next("receiveMsg").getAsJsonObject("msg");
            assertEquals("g1", got.get("groupId").getAsString());
            // extData is a JSON string holding an at array; only its first entry is checked.
            JsonObject at = JsonParser.parseString(got.get("extData").getAsString()).getAsJsonObject().getAsJsonArray("at").get(0).getAsJsonObject();
            assertEquals("u3", at.get("userid").getAsString());
            assertEquals(7, at.get("start_position").getAsInt());
        }
    }

    @Test
    public void atPickerKeepsItsAllMembersRowWhenAMemberJoins() throws Exception {
        final QDGroupChatActivity chat = AppRun.search(main, "Project", e -> e.getType() == 2);
        // An @ typed at index 0 of an empty input starts the picker too.
        chat.inputEdit.getText().insert(0, "@");
        QDGroupMemberListActivity picker = open(next(QDGroupMemberListActivity.class));
        await(() -> picker.memberAdapter != null && picker.memberAdapter.getCount() > 0);
        String all = main.getString(R.string.all_people);
        assertEquals(1, AppRun.row(picker.listView, all));
        // Bob, an admin, adds dave while alice picks.
        bob.http("api/groups/add_member.html", "group_id", "g1", "members", "[\"u4\"]");
        await(() -> AppRun.row(picker.listView, "Dave Zhao") >= 0);
        // After the list reloads with the new member, the all-members row is still at index 1,
        // neither dropped nor moved.
        assertEquals(1, AppRun.row(picker.listView, all));
    }

    @Test
    public void secretChatFromTheProfile() throws Exception {
        Activity user = AppRun.search(main, "Bob", e -> e.getType() == 3);
        assertEquals(View.VISIBLE, user.findViewById(R.id.tv_secret_chat).getVisibility());
        click(user.findViewById(R.id.tv_secret_chat));
        final QDSecretChatActivity chat = open(next(QDSecretChatActivity.class));
        sendText(chat, "Only for you");
        JsonObject got = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("Only for you", got.get("text").getAsString());
        // ctype 4 marks a secret-chat message; the reply below uses the same ctype to reach this
        // screen.
        assertEquals(4, got.get("ctype").getAsInt());

        // Bob's secret answer shows in the secret chat, not in the plain one.
        bob.send("u1", "text", "Got it", "ctype", 4);
        // Two rows: the user's own message and bob's secret reply.
        await(() -> chat.chatAdapter.getCount() == 2);
        assertEquals("Got it", chat.chatAdapter.getItem(1).getText());
    }

    @Test
    public void typingAndShakeBothWays() throws Exception {
        bob.send("u1", "text", "hi");
        final QDPersonChatActivity chat = AppRun.openRow(main, "Bob Li");
        // Typing into the input is enough to make the app send a writing command, which the peer
        // gets as a cmdMessageRead event from u1.
        chat.inputEdit.setText("typ");
        JsonObject typing = bob.next("cmdMessageRead");
        assertEquals("writing", typing.get("type").getAsString());
        assertEquals("u1", typing.get("from").getAsString());
        bob.call("sendWritingCmd", "to", "u1");
        // The peer's own writing command must turn the chat title into the im_writing text.
        await(() -> main.getString(R.string.im_writing).equals(chat.tvTitleName.getText().toString()));

        AppRun.function(chat, R.mipmap.im_chat_func_shake);
        JsonObject shake = bob.next("cmdMessageRead");
        assertEquals("shake", shake.get("type").getAsString());
        bob.call("sendCmdMessage", "to", "u1", "type", "shake");
        // The notice is the sender's display name directly followed by the send_shake text, with
        // no space between.
        final String shook = "Bob Li" + main.getString(R.string.send_shake);
        // rowText rebuilds the newest row, at count minus 1, and reads its tv_notify text.
        await(() -> shook.equals(rowText(chat, chat.chatAdapter.getCount() - 1, R.id.tv_notify)));
    }

    @Test
    public void picturesFromTheServerShow() throws Exception {
        JsonObject image = bob.upload("a.png", png(), null, null);
        // The video's body is only 4 bytes; its bubble needs just the PNG thumbnail uploaded with
        // it.
        JsonObject video = bob.upload("v.mp4", new byte[]{0, 0, 0, 24}, "t.png", png());
        JsonObject imageMsg = bob.send("u1", "image", "[Picture]", "fileInfo", image);
        JsonObject videoMsg = bob.send("u1", "video", "[Video]", "fileInfo", video);
        final QDPersonChatActivity chat = AppRun.openRow(main, "Bob Li");
        await(() -> chat.chatAdapter.getCount() == 2);
        // For an image message the cached view itself is the ImageView; a video's thumbnail sits
        // inside it at iv_icon.
        final ImageView picture = (ImageView) chat.chatAdapter.viewCache.get(imageMsg.get("msgId").getAsString());
        final ImageView thumb = chat.chatAdapter.viewCache.get(videoMsg.get("msgId").getAsString()).findViewById(R.id.iv_icon);
        await(() -> picture.getDrawable() != null && thumb.getDrawable() != null);

        // A background from the album, set on the chat's settings screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = File.createTempFile("back", ".png");
        Files.write(file.toPath(), png());
        // The temp PNG is the only picture put into the gallery, which the count of 1 below
        // depends on.
        AppRun.gallery(file);
        click(chat.ivTitleRight);
        Activity settings = open(next(QDPersonSettingActivity.class));
        click(settings.findViewById(R.id.view_background));
        Activity background = open(next(QDSetChatBackgroundActivity.class));
        click(background.findViewById(R.id.view_album));
        QDPhotosActivity photos = open(next(QDPhotosActivity.class));
        AppRun.agree(photos);
        await(() -> photos.adapter.getCount() == 1);
        AppRun.clickRow(photos.gridView, 0);
        click(photos.tvTitleRight);
        // The picked photo goes back to the background screen; the chat must then get a background
        // drawable.
        AppRun.result(background, photos);
        await(() -> chat.backImage.getDrawable() != null);
    }

    @Test
    public void readListOfAGroupMessage() throws Exception {
        // A second peer makes two recipients, so the read list and the unread list can each hold
        // one.
        run.peer("carol", "carol123");
        final QDGroupChatActivity chat = AppRun.search(main, "Project", e -> e.getType() == 2);
        sendText(chat, "Standup at 10");
        // The peer marks as read the very message it just received, which should move its status
        // to 1.
        bob.call("setGMsgRead", "msg", bob.next("receiveMsg").getAsJsonObject("msg"));
        final int last = chat.chatAdapter.getCount() - 1;
        await(() -> chat.chatAdapter.getItem(last).getStatus() == 1);
        // idle lets the list lay out before a child is fetched; the child index is the position
        // minus the first visible one.
        idle();
        click(chat.messageList.getChildAt(last - chat.messageList.getFirstVisiblePosition()).findViewById(R.id.tv_read_status));
        final QDReadStatusActivity page = open(next(QDReadStatusActivity.class));
        // Two recipients in all, split between the two lists; carol, who never read it, is unread.
        await(() -> page.readList.size() + page.unreadList.size() == 2);
        assertEquals("Carol Wang", page.unreadList.get(0).getAsJsonObject().get("name").getAsString());
        click(page.readText);
        // Tapping readText switches the adapter to the read list, which holds only the peer that
        // marked the message.
        assertEquals(1, page.adapter.getCount());
        assertEquals("Bob Li", ((JsonObject) page.adapter.getItem(0)).get("name").getAsString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void aSignUpListIsStartedAndJoinedAndItsCardKeepsTheCount() throws Exception {
        AppRun.Peer carol = run.peer("carol", "carol123");
        final QDGroupChatActivity chat = AppRun.search(main, "Project", e -> e.getType() == 2);
        // webUrl uses the intent the function tap returned, or else the next web screen started.
        String create = webUrl(AppRun.function(chat, R.mipmap.ic_chat_func_succession));
        assertTrue(AppRun.page(create).contains("name=\"subject\""));
        // The page's form as its user fills it in; an empty subject is refused.
        assertTrue(post(create, "subject", " ", "post_value", "Pasta").contains("A subject is needed"));
        // An empty deadline is posted as an empty value and accepted.
        post(create, "subject", "Team lunch Friday", "deadline", "", "post_value", "Pasta, no cheese");
        JsonObject card = bob.next("receiveMsg").getAsJsonObject("msg");
        assertEquals("Team lunch Friday", card.get("subject").getAsString());
        String id = card.get("msgId").getAsString();
        // The starter counts as the first joiner, so a new list reads 1 joined.
        await(() -> "Alice Chen started it, 1 joined".equals(joined(chat, id)));
        // Alice's own card, as one she sent.
        assertEquals(0, QDMessageDao.getInstance().getMessageByMsgId(id).getDirection());

        // Bob joins on the list's page, which the card opens.
        click(chat.chatAdapter.viewCache.get(id));
        String detail = next(QDWebActivity.class).getStringExtra("webUrl");
        assertTrue(AppRun.page(detail).contains("Team lunch Friday"));
        // The regex replaces the word chars after token= with bob's token, so the same page is
        // posted as that user.
        post(detail.replaceFirst("token=\\w+", "token=" + bob.token), "post_value", "Salad");
        await(() -> "Alice Chen started it, 2 joined".equals(joined(chat, id)));
        assertEquals("Bob Li joined the sign-up list \u201cTeam lunch Friday\u201d. View details",
                rowText(chat, chat.chatAdapter.getCount() - 1, R.id.tv_notify));

        // Carol joins while the chat is closed; opened again, the card counts both.
        chat.onBackPressed();
        post(detail.replaceFirst("token=\\w+", "token=" + carol.token), "post_value", "Soup");
        await(() -> AppRun.row(main.listView, "Carol Wang joined Team lunch Friday") >= 0);
        QDGroupChatActivity again = AppRun.openRow(main, "Project Team");
        // Reopened, the card must count 3: the starter, bob and carol.
        await(() -> "Alice Chen started it, 3 joined".equals(joined(again, id)));
        // The card whole at its 240dp on a 360dp screen, each post row as tall as its text.
        View shown = laidOut(again, id);
        // Width in px is 240 dp times density, within half a pixel; at density 2 that is 480 px.
        assertEquals(240 * shown.getResources().getDisplayMetrics().density, shown.getWidth(), 0.5);
        ViewGroup rows = shown.findViewById(R.id.container_layout);
        // One row per entry: Pasta, Salad and Soup.
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(whole(rows.getChildAt(i).findViewById(R.id.tv_info)));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void aVoteIsStartedFromThePlusPanelAndItsCardOpensItsPage() throws Exception {
        final QDGroupChatActivity chat = AppRun.search(main, "Project", e -> e.getType() == 2);
        String add = webUrl(AppRun.function(chat, R.mipmap.im_chat_func_vote));
        // The page at app/ opens what follows its # (which the browser keeps to itself).
        assertTrue(AppRun.page(add).contains("location.hash"));
        // Browsers never send the part after #, so the form is posted to the path with /#/ cut to
        // /; options are split by CRLF, making Lake choice 0 and Hills choice 1.
        post(add.replace("/#/", "/"), "title", "Offsite venue", "options", "Lake\r\nHills");
        JsonObject card = bob.next("receiveMsg").getAsJsonObject("msg");
        // extData is parsed separately; its type marks the vote card as a link.
        assertEquals("link", JsonParser.parseString(card.get("extData").getAsString()).getAsJsonObject().get("type").getAsString());
        String id = card.get("msgId").getAsString();
        await(() -> chat.chatAdapter.viewCache.get(id) != null);
        assertTrue(AppRun.shows(chat.chatAdapter.viewCache.get(id), "Offsite venue"));
        // The card whole at its 220dp, "Started by Alice Chen" whole.
        View shown = laidOut(chat, id);
        assertEquals(220 * shown.getResources().getDisplayMetrics().density, shown.getWidth(), 0.5);
        assertTrue(whole(shown.findViewById(R.id.tv_desc)));
        click(chat.chatAdapter.viewCache.get(id));
        String page = next(QDWebActivity.class).getStringExtra("webUrl");
        assertTrue(AppRun.page(page).contains("Hills (0)"));
        // A fresh vote shows Hills (0); posting choice 1 picks Hills, and the answered page shows
        // its new count of 1.
        assertTrue(post(page, "choice", "1").contains("Hills (1)"));
    }

    /** The address of the web page a tap opens, at once or once the app has its web token. */
    static String webUrl(Intent started) throws Exception {
        // A null intent means the tap did not start the web screen at once, so the next started
        // QDWebActivity is used instead.
        return (started != null ? started : next(QDWebActivity.class)).getStringExtra("webUrl");
    }

    /** A page's form, filled in with fields, posted back to its address as the web view does; returns the answer. */
    static String post(String url, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // fields alternate name and value, and an odd count fails at fields[i + 1]; only values
        // are encoded, so subject and Team lunch become subject=Team+lunch.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Writing a body makes HttpURLConnection send a POST instead of a GET.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request; an HTTP error status makes it throw rather
        // than return the page.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The "started it, N joined" line of the sign-up card that message msgId is, as the chat shows it. */
    static String joined(QDChatActivity chat, String msgId) {
        // A message not yet in the list gives null, so an await comparing against the expected
        // text keeps waiting.
        int position = chat.chatAdapter.msgIds.indexOf(msgId);
        if (position < 0) {
            return null;
        }
        // The row is rebuilt with no view to reuse, so the cached view read next shows the
        // adapter's current data, such as a changed count.
        chat.chatAdapter.getView(position, null, chat.messageList);
        return ((TextView) chat.chatAdapter.viewCache.get(msgId).findViewById(R.id.tv_info)).getText().toString();
    }

    /** The content view of message msgId as the chat's list lays it out. */
    static View laidOut(QDChatActivity chat, String msgId) {
        // The data-changed notice plus idle make the list lay its rows out again, so the cached
        // view has a current size before width or text heights are read.
        chat.chatAdapter.notifyDataSetChanged();
        idle();
        return chat.chatAdapter.viewCache.get(msgId);
    }

    /** Whether a text view is tall enough for all the lines of its text. */
    static boolean whole(TextView text) {
        // Fits when the text layout's height is no more than the view height minus its top and
        // bottom padding; e.g. layout 120 px in a 130 px view with 5 px padding on each side gives
        // 120 <= 120.
        return text.getLayout().getHeight() <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom();
    }

    /** A small real PNG. */
    static byte[] png() throws Exception {
        // A 16 by 16 RGB image is encoded as PNG bytes, which ImageIO can always write and which
        // the upload and drawable checks accept.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The text of a view in the chat's row at position. */
    static String rowText(QDChatActivity chat, int position, int id) {
        // Each call inflates a fresh row for the position; a row type without the id gives null
        // rather than throwing.
        View row = chat.chatAdapter.getView(position, null, chat.messageList);
        TextView text = row.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Depth-first search for the first GridView with 8 columns; returns null when the tree has
     * none.
     */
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
