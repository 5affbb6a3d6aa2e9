package com.garvavan.teamwork.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.eldanix.base.bean.QDMessage;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import unnamed.VoiceRecorder;

import static com.garvavan.teamwork.AppRun.await;
import static com.garvavan.teamwork.AppRun.click;
import static com.garvavan.teamwork.AppRun.idle;
import static com.garvavan.teamwork.AppRun.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media jobs of a chat, as alice takes them from the main screen (contact tab, Bob's row, "send message") against the
 * stand-in, with bob on a raw socket as the other side. What only a device has is fed where the app takes it in: the
 * gallery (MediaStore rows), the microphone's recording, the location fix and AMap's search result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QDChatMediaJobsTest {
    @Rule
    public AppRun run = new AppRun();
    AppRun.Peer bob;
    QDPersonChatActivity chat;
    int delivered;

    @Before
    public void setUp() throws Exception {
        // The user's answers to the system's permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        QDMainActivity main = run.start(null).login("alice", "alice123");
        bob = run.peer("bob", "bob123");
        chat = AppRun.chatWith(main, "Bob Li");
    }

    @Test
    public void twoAlbumPicturesAreSentTheBigOneCompressedAndPreviewed() throws Exception {
        File big = picture("big.png", 400, 300);
        File small = picture("small.png", 40, 30);
        AppRun.gallery(big, small);
        Intent pick = function(R.mipmap.im_chat_func_image);
        QDPhotosActivity photos = AppRun.open(pick);
        AppRun.clickRow(photos.gridView, 0);
        AppRun.clickRow(photos.gridView, 1);
        assertEquals(photos.getString(R.string.select_sure, "2"), photos.tvTitleRight.getText().toString());
        click(photos.tvTitleRight);
        AppRun.result(chat, photos);

        // Bob gets both; the small one as it is, the big one as a smaller JPEG.
        JsonObject first = fileInfo(received()), second = fileInfo(received());
        JsonObject smallInfo = first.get("name").getAsString().equals("small.png") ? first : second;
        assertArrayEquals(Files.readAllBytes(small.toPath()), download(smallInfo));
        byte[] sent = download(smallInfo == first ? second : first);
        assertTrue(sent.length < big.length());
        assertEquals("jpeg", ImageIO.getImageReaders(ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(sent)))
                .next().getFormatName().toLowerCase());

        // The preview pages through both, opened at the one tapped (the second bubble).
        click(views(newest(), R.id.iv_img).get(0));
        QDPreviewImgActivity preview = AppRun.open(next(QDPreviewImgActivity.class));
        assertEquals(2, preview.viewPager.getAdapter().getCount());
        String tapped = JsonParser.parseString(chat.chatAdapter.messages.get(1).getFileInfo()).getAsJsonObject().get("url").getAsString();
        assertTrue(preview.imgList.get(preview.viewPager.getCurrentItem()).endsWith(tapped));

        // With "original" ticked the big one goes as it is.
        pick = function(R.mipmap.im_chat_func_image);
        photos = AppRun.open(pick);
        AppRun.clickRow(photos.gridView, 0);
        click(photos.tvTitleFunc);
        click(photos.tvTitleRight);
        AppRun.result(chat, photos);
        assertArrayEquals(Files.readAllBytes(big.toPath()), download(fileInfo(received())));
    }

    @Test
    public void aVoiceMessageIsSentAndAReceivedOneIsPlayed() throws Exception {
        click(chat.switchImage);
        AppRun.agree(chat);
        assertTrue(chat.voiceButton.isShown());
        // Slid up over 50 px the recording shows the cancel hint, slid back it shows the time again.
        AppRun.touch(chat.voiceButton, MotionEvent.ACTION_DOWN, 0, 500);
        assertEquals(View.VISIBLE, VoiceRecorder.getInstance().timeText.getVisibility());
        AppRun.touch(chat.voiceButton, MotionEvent.ACTION_MOVE, 0, 400);
        assertEquals(View.GONE, VoiceRecorder.getInstance().timeText.getVisibility());
        AppRun.touch(chat.voiceButton, MotionEvent.ACTION_MOVE, 0, 480);
        assertEquals(View.VISIBLE, VoiceRecorder.getInstance().timeText.getVisibility());
        // Let go within a second: a hint, nothing sent.
        AppRun.touch(chat.voiceButton, MotionEvent.ACTION_UP, 0, 480);
        assertTrue(VoiceRecorder.getInstance().isIdle());
        assertEquals(chat.getString(R.string.less_1_sec), ShadowToast.getTextOfLatestToast());
        assertEquals(0, chat.chatAdapter.getCount());
        AppRun.touch(chat.voiceButton, MotionEvent.ACTION_DOWN, 0, 0);
        // The microphone's recording, written where the recorder was told to put it.
        byte[] voice = bytes(3000);
        Files.write(new File(VoiceRecorder.getInstance().getOutputPath()).toPath(), voice);
        Thread.sleep(1200);
        AppRun.touch(chat.voiceButton, MotionEvent.ACTION_UP, 0, 0);
        JsonObject sent = received();
        assertEquals("audio", sent.get("type").getAsString());
        assertArrayEquals(voice, download(fileInfo(sent)));
        assertTrue(fileInfo(sent).get("duration").getAsLong() >= 1000);

        // Bob's voice message: a red dot until alice plays it.
        JsonObject file = bob.upload("hello.m4a", bytes(2000), null, null);
        file.addProperty("duration", 4000);
        send("audio", "[Voice]", file);
        View dot = views(newest(), R.id.iv_read_point).get(0);
        await(() -> dot.isShown() && new File(String.valueOf(last().getFilePath())).length() == 2000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(last().getFilePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        View voiceBubble = AppRun.clickable(dot);
        click(voiceBubble);
        assertEquals(View.GONE, dot.getVisibility());
        assertTrue(fileInfo(last()).get("play_time").getAsLong() > 0);
        assertFalse("playing", voiceBubble.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("played to the end", voiceBubble.isEnabled());
    }

    @Test
    public void aFileIsSentAndAReceivedFileIsDownloadedAndOpened() throws Exception {
        // An empty file is refused.
        File empty = new File(Environment.getExternalStorageDirectory(), "empty.txt");
        Files.write(empty.toPath(), new byte[0]);
        pickFile(empty);
        assertEquals(chat.getString(R.string.file_length_is_zero), ShadowToast.getTextOfLatestToast());
        assertEquals(0, chat.chatAdapter.getCount());

        File report = new File(Environment.getExternalStorageDirectory(), "report.txt");
        Files.write(report.toPath(), "Quarterly numbers".getBytes());
        pickFile(report);
        JsonObject sent = received();
        assertEquals("report.txt", fileInfo(sent).get("name").getAsString());
        assertArrayEquals("Quarterly numbers".getBytes(), download(fileInfo(sent)));

        // Bob's file: a tap downloads it, then opens it.
        byte[] minutes = "Minutes of Monday".getBytes();
        send("file", "[File]", bob.upload("minutes.txt", minutes, null, null));
        TextView status = (TextView) views(newest(), R.id.tv_status).get(0);
        click(AppRun.clickable(status));
        await(() -> status.getText().toString().equals(chat.getString(R.string.file_downloaded)));
        assertArrayEquals(minutes, Files.readAllBytes(new File(last().getFilePath()).toPath()));
        QDFileDisplayActivity shown = AppRun.open(next(QDFileDisplayActivity.class));
        assertEquals("minutes.txt", shown.tvTitleBack.getText().toString());
    }

    @Test
    public void aCustomStickerIsAddedAndSent() throws Exception {
        File sticker = picture("sticker.png", 64, 64);
        AppRun.gallery(sticker);
        click(chat.faceImage);
        click(chat.facePanel.tabLayout.getChildAt(1));
        GridView custom = customStickers();
        assertEquals(1, custom.getAdapter().getCount());
        AppRun.clickRow(custom, 0);
        QDAddCustomEmojiActivity adding = AppRun.open(next(QDAddCustomEmojiActivity.class));
        QDPhotosActivity photos = AppRun.open(shadowOf(adding).getNextStartedActivity());
        AppRun.agree(photos);
        AppRun.clickRow(photos.gridView, 0);
        click(photos.tvTitleRight);
        AppRun.result(adding, photos);
        AppRun.result(chat, adding);

        custom = customStickers();
        assertEquals(2, custom.getAdapter().getCount());
        AppRun.clickRow(custom, 1);
        JsonObject sent = received();
        assertEquals("image", sent.get("type").getAsString());
        assertArrayEquals(Files.readAllBytes(sticker.toPath()), download(fileInfo(sent)));
    }

    @Test
    public void aLocationIsSentAndViewed() throws Exception {
        Intent pick = function(R.mipmap.im_chat_func_location);
        QDGaodeLocationActivity location = AppRun.open(pick);
        click(location.tvTitleRight);
        assertFalse("nothing to send before the search has answered", location.isFinishing());
        // The fix the location service gives, then AMap's answer to the app's reverse-geocode search.
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        location.locationListener.onLocationChanged(fix);
        RegeocodeAddress address = new RegeocodeAddress();
        address.setPois(new ArrayList<>(Arrays.asList(
                new PoiItem("p1", new LatLonPoint(31.2304, 121.4737), "People's Square", "120 Renmin Ave"),
                new PoiItem("p2", new LatLonPoint(31.2310, 121.4740), "City Museum", "201 Renmin Ave"))));
        location.geocodeListener.onRegeocodeSearched(new RegeocodeResult(null, address), 1000);
        idle();
        AppRun.clickRow(location.poiListView, 1);
        click(location.tvTitleRight);
        AppRun.result(chat, location);

        JsonObject sent = received();
        JsonObject content = JsonParser.parseString(sent.get("content").getAsString()).getAsJsonObject();
        assertEquals("City Museum", content.get("title").getAsString());
        assertEquals("201 Renmin Ave", content.get("addr").getAsString());
        assertEquals(31.2310, content.get("latitude").getAsDouble(), 1e-6);

        click(AppRun.clickable(views(chat.messageList, R.id.tv_desc).get(0)));
        QDGaodeInfoActivity info = AppRun.open(next(QDGaodeInfoActivity.class));
        assertEquals("City Museum", info.simpleInfoView.getText().toString());
        assertEquals("201 Renmin Ave", info.detailInfoView.getText().toString());
    }

    // ---- the user's hands ----

    /**
     * Opens the "more" panel and taps the function with that icon; answers the app's own permission dialog with
     * "agree"; returns the screen the function starts.
     */
    Intent function(int icon) throws Exception {
        Intent started = AppRun.function(chat, icon);
        AppRun.agree(chat);
        return started != null ? started : shadowOf(chat).getNextStartedActivity();
    }

    /** The file function, the phone storage tab of the file picker, and a tap on the file. */
    void pickFile(File file) throws Exception {
        Intent pick = function(R.mipmap.im_chat_func_file);
        QDFilesActivity files = AppRun.open(pick);
        click(files.selectView);
        click(files.phoneStorageView);
        AdapterView<?> list = files.phoneFragment.listView;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.equals(list.getAdapter().getItem(i))) {
                AppRun.clickRow(list, i);
            }
        }
        AppRun.result(chat, files);
    }

    /** The page of the emoji panel with the user's own stickers, an add cell first. */
    GridView customStickers() {
        ViewGroup page = (ViewGroup) ((androidx.fragment.app.Fragment) chat.facePanel.pagerAdapter.instantiateItem(chat.facePanel.viewPager, 1)).getView();
        return page.findViewById(R.id.grid_view);
    }

    /** Bob's next message, once alice's app has sent it (the app works while bob waits). */
    JsonObject received() throws Exception {
        await(() -> {
            int sent = 0;
            for (QDMessage message : chat.chatAdapter.messages) {
                if (message.getDirection() == 0 && message.getStatus() == 0) {
                    return false;
                }
                sent += message.getDirection() == 0 ? 1 : 0;
            }
            return sent > delivered;
        });
        delivered++;
        return bob.next("receiveMsg").getAsJsonObject("msg");
    }

    QDMessage last() {
        return chat.chatAdapter.messages.get(chat.chatAdapter.messages.size() - 1);
    }

    // ---- what the device and bob provide ----

    static byte[] bytes(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /** A photo of light grey noise (it compresses badly), as a camera or the gallery holds it. */
    static File picture(String name, int width, int height) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Random random = new Random(width);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int grey = 160 + random.nextInt(96);
                image.setRGB(x, y, grey << 16 | grey << 8 | grey);
            }
        }
        File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        ImageIO.write(image, "png", f);
        return f;
    }

    static JsonObject fileInfo(JsonObject messageOrEvent) {
        JsonObject message = messageOrEvent.has("msg") ? messageOrEvent.getAsJsonObject("msg") : messageOrEvent;
        return JsonParser.parseString(message.get("fileInfo").getAsString()).getAsJsonObject();
    }

    static JsonObject fileInfo(QDMessage message) {
        return JsonParser.parseString(message.getFileInfo()).getAsJsonObject();
    }

    /** What bob's client gets for a file of a message. */
    byte[] download(JsonObject fileInfo) throws Exception {
        return bob.download(fileInfo.get("url").getAsString());
    }

    /** The newest message's row, scrolled to as a user would (its pictures may have pushed it out of sight). */
    View newest() throws Exception {
        int last = chat.chatAdapter.getCount() - 1;
        chat.messageList.setSelection(last);
        await(() -> chat.messageList.getLastVisiblePosition() == last);
        return chat.messageList.getChildAt(last - chat.messageList.getFirstVisiblePosition());
    }

    static List<View> views(View root, int id) {
        return AppRun.views(root, v -> v.getId() == id);
    }

    /** Bob sends alice a message carrying a file he uploaded; alice's chat shows it. */
    void send(String type, String subject, JsonObject fileInfo) throws Exception {
        int before = chat.chatAdapter.getCount();
        bob.send("u1", type, subject, "fileInfo", fileInfo);
        await(() -> chat.chatAdapter.getCount() > before);
    }
}
