package com.garvavan.teamwork.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.eldanix.base.bean.QDMessage;
import com.garvavan.teamwork.AppRun;
import com.garvavan.teamwork.HostApplication;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDContactFragment;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import unnamed.CameraHelper2;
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
 * gallery (MediaStore rows), the microphone's recording, the camera's photo, the location fix and AMap's search result.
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
        click(main.tabViews[1]);
        QDContactFragment contacts = (QDContactFragment) main.fragments[1];
        await(() -> row(contacts) >= 0);
        tap(contacts.listView, row(contacts));
        Activity detail = AppRun.open(next(QDUserDetailActivity.class));
        await(() -> detail.findViewById(R.id.tv_send_msg).isShown());
        click(detail.findViewById(R.id.tv_send_msg));
        chat = AppRun.open(next(QDPersonChatActivity.class));
    }

    @Test
    public void twoAlbumPicturesAreSentTheBigOneCompressedAndPreviewed() throws Exception {
        File big = picture("big.png", 400, 300);
        File small = picture("small.png", 40, 30);
        gallery(big, small);
        Intent pick = function(R.mipmap.im_chat_func_image);
        QDPhotosActivity photos = AppRun.open(pick);
        tap(photos.gridView, 0);
        tap(photos.gridView, 1);
        assertEquals(photos.getString(R.string.select_sure, "2"), photos.tvTitleRight.getText().toString());
        click(photos.tvTitleRight);
        returnTo(chat, pick, photos);

        // Bob gets both; the small one as it is, the big one as a smaller JPEG.
        JsonObject first = fileInfo(received()), second = fileInfo(received());
        JsonObject smallInfo = first.get("name").getAsString().equals("small.png") ? first : second;
        assertArrayEquals(Files.readAllBytes(small.toPath()), download(smallInfo));
        byte[] sent = download(smallInfo == first ? second : first);
        assertTrue(sent.length < big.length());
        assertEquals("jpeg", ImageIO.getImageReaders(ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(sent)))
                .next().getFormatName().toLowerCase());

        List<View> images = views(chat.messageList, R.id.iv_img);
        assertEquals(2, images.size());
        click(images.get(1));
        QDPreviewImgActivity preview = AppRun.open(next(QDPreviewImgActivity.class));
        assertEquals(2, preview.viewPager.getAdapter().getCount());
        assertEquals(1, preview.viewPager.getCurrentItem());

        // With "original" ticked the big one goes as it is.
        pick = function(R.mipmap.im_chat_func_image);
        photos = AppRun.open(pick);
        tap(photos.gridView, 0);
        click(photos.tvTitleFunc);
        click(photos.tvTitleRight);
        returnTo(chat, pick, photos);
        assertArrayEquals(Files.readAllBytes(big.toPath()), download(fileInfo(received())));
    }

    @Test
    public void aVoiceMessageIsSentAndAReceivedOneIsPlayed() throws Exception {
        click(chat.switchImage);
        agree(chat);
        assertTrue(chat.voiceButton.isShown());
        // Shorter than a second: a hint, nothing sent.
        touch(chat.voiceButton, MotionEvent.ACTION_DOWN, 0);
        touch(chat.voiceButton, MotionEvent.ACTION_UP, 0);
        assertEquals(chat.getString(R.string.less_1_sec), ShadowToast.getTextOfLatestToast());
        assertEquals(0, chat.chatAdapter.getCount());
        touch(chat.voiceButton, MotionEvent.ACTION_DOWN, 0);
        // The microphone's recording, written where the recorder was told to put it.
        byte[] voice = bytes(3000);
        Files.write(new File(VoiceRecorder.getInstance().getOutputPath()).toPath(), voice);
        Thread.sleep(1200);
        touch(chat.voiceButton, MotionEvent.ACTION_UP, 0);
        JsonObject sent = received();
        assertEquals("audio", sent.get("type").getAsString());
        assertArrayEquals(voice, download(fileInfo(sent)));
        assertTrue(fileInfo(sent).get("duration").getAsLong() >= 1000);

        // Bob's voice message: a red dot until alice plays it.
        JsonObject file = upload("hello.m4a", bytes(2000));
        file.addProperty("duration", 4000);
        send("audio", "[Voice]", file);
        View dot = views(chat.messageList, R.id.iv_read_point).get(1);
        await(() -> dot.isShown() && new File(String.valueOf(last().getFilePath())).length() == 2000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(last().getFilePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        View voiceBubble = bubble(dot);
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
        send("file", "[File]", upload("minutes.txt", minutes));
        await(() -> views(chat.messageList, R.id.tv_status).size() == 2);
        TextView status = (TextView) views(chat.messageList, R.id.tv_status).get(1);
        click(bubble(status));
        await(() -> status.getText().toString().equals(chat.getString(R.string.file_downloaded)));
        assertArrayEquals(minutes, Files.readAllBytes(new File(last().getFilePath()).toPath()));
        QDFileDisplayActivity shown = AppRun.open(next(QDFileDisplayActivity.class));
        assertEquals("minutes.txt", shown.tvTitleBack.getText().toString());
    }

    @Test
    public void aDoodleIsSent() throws Exception {
        Intent camera = function(R.mipmap.im_chat_func_photo);
        assertEquals(QDCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("isFromChat", false));
        // The camera screen needs a device camera; the photo it saved is handed to the doodle screen as it does.
        File photo = picture("photo.png", 300, 300);
        Intent edit = new Intent(chat, QDDoodleActivity.class).putExtra("filePath", photo.getPath());
        QDDoodleActivity doodle = AppRun.open(edit);
        View canvas = doodle.graffitiView;
        touch(canvas, MotionEvent.ACTION_DOWN, 20);
        touch(canvas, MotionEvent.ACTION_MOVE, 200);
        touch(canvas, MotionEvent.ACTION_UP, 200);
        click(doodle.sendButton);
        assertTrue(doodle.isFinishing());
        // What the camera screen does with the doodle's result: keeps it as its output and returns.
        CameraHelper2.setOutputFile(shadowOf(doodle).getResultIntent().getStringExtra("filePath"));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        byte[] sent = download(fileInfo(received()));
        Bitmap image = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        int red = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int pixel = image.getPixel(x, y);
                if (Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) {
                    red++;
                }
            }
        }
        assertTrue("the stroke is in the picture", red > 20);
    }

    @Test
    public void aCustomStickerIsAddedAndSent() throws Exception {
        File sticker = picture("sticker.png", 64, 64);
        gallery(sticker);
        click(chat.faceImage);
        click(chat.facePanel.tabLayout.getChildAt(1));
        GridView custom = customStickers();
        assertEquals(1, custom.getAdapter().getCount());
        tap(custom, 0);
        Intent add = next(QDAddCustomEmojiActivity.class);
        QDAddCustomEmojiActivity adding = AppRun.open(add);
        Intent pick = shadowOf(adding).getNextStartedActivity();
        QDPhotosActivity photos = AppRun.open(pick);
        agree(photos);
        tap(photos.gridView, 0);
        click(photos.tvTitleRight);
        returnTo(adding, pick, photos);
        returnTo(chat, add, adding);

        custom = customStickers();
        assertEquals(2, custom.getAdapter().getCount());
        tap(custom, 1);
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
        tap(location.poiListView, 1);
        click(location.tvTitleRight);
        returnTo(chat, pick, location);

        JsonObject sent = received();
        JsonObject content = JsonParser.parseString(sent.get("content").getAsString()).getAsJsonObject();
        assertEquals("City Museum", content.get("title").getAsString());
        assertEquals("201 Renmin Ave", content.get("addr").getAsString());
        assertEquals(31.2310, content.get("latitude").getAsDouble(), 1e-6);

        click(bubble(views(chat.messageList, R.id.tv_desc).get(0)));
        QDGaodeInfoActivity info = AppRun.open(next(QDGaodeInfoActivity.class));
        assertEquals("City Museum", info.simpleInfoView.getText().toString());
        assertEquals("201 Renmin Ave", info.detailInfoView.getText().toString());
    }

    // ---- the user's hands ----

    static int row(QDContactFragment contacts) {
        for (int i = 0; i < contacts.adapter.getCount(); i++) {
            if ("u2".equals(contacts.adapter.getItem(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the "more" panel and taps the function with that icon; answers the app's own permission dialog with
     * "agree"; returns the screen the function starts.
     */
    Intent function(int icon) throws Exception {
        click(chat.funcImage);
        GridView grid = find(chat.funcPanel.getView(), GridView.class, 0);
        tap(grid, chat.funcPanel.icons.indexOf(icon));
        agree(chat);
        return shadowOf(chat).getNextStartedActivity();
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
                tap(list, i);
            }
        }
        returnTo(chat, pick, files);
    }

    static void agree(FragmentActivity activity) throws Exception {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("QDPermissionDialogFragment");
        if (dialog != null) {
            click(dialog.getView().findViewById(R.id.tv_agree));
        }
    }

    static void tap(AdapterView<?> list, int position) throws Exception {
        Thread.sleep(unnamed.MultiClickListener.MIN_INTERVAL + 20);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20 + y / 2, y, 0));
        idle();
    }

    /**
     * The started screen finished: its result goes back to the screen that started it, as the system hands it on.
     */
    static void returnTo(Activity caller, Intent request, Activity started) {
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    static <T> T find(View view, Class<T> type, int index) {
        List<View> found = new ArrayList<>();
        collect(view, v -> type.isInstance(v), found);
        return type.cast(found.get(index));
    }

    static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, v -> v.getId() == id, found);
        return found;
    }

    static void collect(View view, java.util.function.Predicate<View> test, List<View> found) {
        if (test.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), test, found);
            }
        }
    }

    /** The message bubble a view is part of: the nearest view that takes a tap. */
    static View bubble(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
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

    /** The phone's gallery: MediaStore's file table holding these pictures, newest first. */
    static void gallery(File... pictures) {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                for (int i = 0; i < pictures.length; i++) {
                    cursor.addRow(new Object[]{String.valueOf(i + 1), pictures[i].getPath(), pictures[i].getName(),
                            pictures.length - i, "image/png", pictures[i].length(), 0, 0, 0});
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

    static JsonObject fileInfo(JsonObject messageOrEvent) {
        JsonObject message = messageOrEvent.has("msg") ? messageOrEvent.getAsJsonObject("msg") : messageOrEvent;
        return JsonParser.parseString(message.get("fileInfo").getAsString()).getAsJsonObject();
    }

    static JsonObject fileInfo(QDMessage message) {
        return JsonParser.parseString(message.getFileInfo()).getAsJsonObject();
    }

    String server() {
        return "http://127.0.0.1:" + run.server.getHttpPort();
    }

    /** What bob's client gets for a file of a message. */
    byte[] download(JsonObject fileInfo) throws Exception {
        try (InputStream in = new URL(server() + fileInfo.get("url").getAsString()).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Bob's client uploads a file for a message, as the app's file manager does; returns the file info. */
    JsonObject upload(String name, byte[] data) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), data))
                .addFormDataPart("name", name).addFormDataPart("type", "file").addFormDataPart("user_id", "u2").build();
        String reply = new OkHttpClient().newCall(new Request.Builder().url(server() + "/api/common/upload.html").post(body).build())
                .execute().body().string();
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data");
    }

    /** Bob sends alice a message carrying a file he uploaded; alice's chat shows it. */
    void send(String type, String subject, JsonObject fileInfo) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("msgId", java.util.UUID.randomUUID().toString());
        message.addProperty("type", type);
        message.addProperty("receiverAccount", "u1");
        message.addProperty("receiverName", "Alice Chen");
        message.addProperty("subject", subject);
        message.addProperty("fileInfo", fileInfo.toString());
        assertEquals(0, bob.call("sendMessage", "msg", message).get("code").getAsInt());
        int before = chat.chatAdapter.getCount();
        await(() -> chat.chatAdapter.getCount() > before);
    }
}
